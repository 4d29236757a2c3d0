/*
 * Fetches one channel's member list over a BaseConnection request and sorts it into online and
 * offline user lists. The constructor picks the mode and queues at most one Attempt. buildRequest
 * encodes the get_subscribers_ex command, and onResponse parses each reply, possibly page by page,
 * appending to the lists. Errors from every stage go through recordError, and callers read the
 * lists, isSuccess and getErrorMessage once the connection ends.
 */
package com.seldezo.client.core;

import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.ContactList;
import app.roster.NetworkProfile;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.transport.api.Authenticator;
import app.session.ObjectArrayList;
import app.text.TextBuilders;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelUsersFetch extends BaseConnection
{
	/**
	 * Both lists only grow, so after several pages they hold every page's users.
	 */
	private final ObjectArrayList onlineUsers = new ButtonList();
	private final ObjectArrayList offlineUsers = new ButtonList();

	public ChannelUsersFetch(ClientCore client, ChannelWithSettings channel)
	{
		super(client);
		
		LogKt.logVerbose(TextBuilders.newBuilderWith("Getting list of users for channel ").append(channel == null ? "<null>" : channel.getName()).toString());
		
		this.channel = channel;
		// In extended mode the Attempt has no contact and the request names the channel. Otherwise
		// the channel needs both a default address and a public key; if either is missing, an
		// error is recorded and no Attempt is queued.
		extended = client.getAccountConfig().isEnabled();

		if (extended)
		{
			// Connect using the default server address 
			attempts.add(new Attempt());
		}
		else
		{
			ServerAddress address = channel != null ? channel.getDefaultAddress() : null;
			if (address != null)
			{
				channelKey = channel.getPublicKey();
				if (channelKey != null)
				{
					// Connect using the channel address
					Attempt a = new Attempt();
					a.contact = address;
					attempts.add(a);
				}
				else
				{
					recordError("public key is unknown");
				}
			}
			else
			{
				recordError("location is unknown");
			}
		}
	}

	private ChannelWithSettings channel;
	private boolean extended;
	private Authenticator channelKey;
	private String errorMessage;
	/**
	 * -1 means the total has not been read yet; the first successful reply sets it and later pages
	 * leave it unchanged.
	 */
	private int onlineCount = -1;
	private int onlineRemaining = 0;
	private int offlineCount = -1;
	private int offlineRemaining = 0;
	private boolean loaded;
	
	private void recordError(String error)
	{
		// The first error wins: "location is unknown" from the constructor keeps a later "send
		// error" from replacing it or being logged again.
		if (errorMessage == null)
		{
			errorMessage = error;
			LogKt.logWarning(TextBuilders.newBuilderWith("Can't get list of channel users for ").append(channel).append(" (").append(errorMessage).append(")").toString());
		}
	}
	
	@Override
	protected int getTimeout()
	{
		return 5000;
	}

	@Override
	protected VoiceConnection createTransport(Attempt attempt)
	{
		return newPacket(1);
	}

	@Override
	protected byte [] buildRequest(Attempt attempt)
	{
		if (attempt != null)
		{
			VoiceConnection transport = attempt.transport;
			if (transport != null)
			{
				// For a channel named Foo in extended mode this becomes
				// {"command":"get_subscribers_ex","channel":"Foo"} once encodeToBytes appends the
				// closing brace.
				StringBuilder sb = TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "get_subscribers_ex", "\"");
				if (extended)
				{
					TextBuilders.appendThree(sb, ",\"", "channel", "\":");
					sb.append(JSONObject.quote(channel.getName()));
				}

				return PacketBuilder.buildEncryptedPacket(false, TextBuilders.encodeToBytes(sb, "}"),
					authToken, transport.getProtocol(), transport.getStatusText(), host, null, null, null, null, channelKey, false);
			}
			else
			{
				recordError("no connection");
			}
		}
		else
		{
			recordError("unknown error");
		}

		return null;
	}
	
	@Override
	protected void onResponse(Attempt attempt)
	{
		ProtocolParser response = attempt.response;
		if ((response != null) && (response.getType() == 0))
		{
			try
			{
				JSONObject obj = new JSONObject(response.getBodyString());
				String error = obj.optString("error");
				// optString returns an empty string when "error" is absent, so an absent error
				// counts as success.
				if (error.length() == 0)
				{
					loaded = true;

					ContactList contacts = session.getContacts();

					// Try to get the number of users
					if (onlineCount < 0)
					{
						onlineCount = obj.optInt("users_online", -1);
						onlineRemaining = onlineCount;
					}

					// Parse the list
					JSONArray subscribers = obj.optJSONArray("subscribers");
					for (int i = 0; i < subscribers.length(); ++i)
					{
						JSONObject user = subscribers.optJSONObject(i);
						if (user != null)
						{
							String userName = user.getString("n");
							if (!ImageUtils.isEmpty(userName))
							{
								String crosslink = user.optString("c");
								NetworkProfile vc = null;
								if (!ImageUtils.isEmpty(crosslink))
								{
									// An unknown crosslink is only logged; the user is still
									// added, with a null profile.
									vc = contacts.getContactSnapshot(crosslink);
									if (vc == null)
										LogKt.logWarning("An unknown crosslink [" + crosslink + "] is referenced by the online user list of " + channel);
								}

								// Add the user to the list
								ChannelUser u = ChannelUser.Companion.createDetailed(userName, null, user.optInt("r"), user.optInt("u"), vc, null);
								onlineUsers.add(u);
							}
						}
						// This counts every array entry, including null or unnamed ones that were
						// skipped, so the remaining count tracks entries received rather than
						// users added.
						--this.onlineRemaining;
					}

					// Special logic for offline users
					if ((channel != null) && (channel.getType() == 4))
					{
						// Like the online total, the offline total is read only from the first
						// reply that carries it.
						if (offlineCount < 0)
							offlineCount = obj.optInt("users_offline", -1);

						JSONArray offline = obj.optJSONArray("subscribers_offline");
						if (offline != null)
						{
							for (int i = 0; i < offline.length(); ++i)
							{
								String userName = offline.optString(i);
								if (!ImageUtils.isEmpty(userName))
									offlineUsers.add(ChannelUser.Companion.createPlain(userName));
								--offlineRemaining;
							}
						}
					}

					// If remaining is not 0 then there are more user lists
					if ((!extended) && ((onlineRemaining > 0) || (offlineRemaining > 0)))
					{
						// Example: users_online 120 with a first page of 50 entries leaves
						// onlineRemaining at 70. Outside extended mode the attempt is then marked
						// unparsed and its parsed data discarded, which leaves finished false
						// below.
						attempt.parsed = false;
						response.discardParsed();
					}
				}
				else
				{
					failed = true;
					recordError(error);
				}
			}
			catch (Throwable ex)
			{
				// Any exception, such as getString rejecting a missing "n", marks the whole fetch
				// failed.
				failed = true;
				recordError("bad json: " + ex);
			}
		}
		else
		{
			failed = true;
			recordError("bad response");
		}

		// finished mirrors attempt.parsed, so it stays false while more pages are expected.
		finished = attempt.parsed;
	}
	
	@Override
	protected void onReadError(Attempt attempt)
	{
		// A read error ends the fetch without setting failed, so isSuccess still holds if an
		// earlier page loaded.
		finished = true;
	}
	
	@Override
	protected void onSendError(Attempt attempt)
	{
		failed = true;
		recordError("send error");
		super.onSendError(attempt);
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public ObjectArrayList getOfflineUsers()
	{
		return offlineUsers;
	}

	public ObjectArrayList getOnlineUsers()
	{
		return onlineUsers;
	}
	
	public boolean isSuccess()
	{
		// Both conditions are required: at least one reply parsed without error, and no stage set
		// failed.
		return (loaded) && (!failed);
	}
}
