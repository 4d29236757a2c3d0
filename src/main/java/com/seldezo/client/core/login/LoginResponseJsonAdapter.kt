/*
 * Reads and writes LoginResponse JSON through Moshi's streaming reader and writer. fromJson tracks
 * which known keys appeared in a bit mask. It passes the mask to Kotlin's synthetic defaults
 * constructor, which fills each missing field with its declared default. That constructor is found
 * by reflection on the first call and cached for later ones. toJson always writes both keys, even
 * when a value equals its default.
 */
package com.seldezo.client.core.login

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class LoginResponseJsonAdapter(moshi: Moshi) : JsonAdapter<LoginResponse>()
{
	/**
	 * Cache for the reflected defaults constructor; concurrent first calls may each look it up,
	 * and either result is kept.
	 */
	@Volatile private var constructorRef: Constructor<LoginResponse>? = null
	private val options: JsonReader.Options = JsonReader.Options.of("trial_network", "invitation_accepted")
	private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "trialNetwork")

	override fun fromJson(reader: JsonReader): LoginResponse
	{
		// All bits start set, meaning every parameter uses its default until its key is read.
		var mask0 = -1
		var trialNetwork0 = false
		var invitationAccepted0 = false
		reader.beginObject()
		while (reader.hasNext())
		{
			when (reader.selectName(this.options))
			{
				0 ->
				{
					val opt_trialNetwork = this.booleanAdapter.fromJson(reader)
					// An explicit JSON null is rejected instead of falling back to the default.
					if (opt_trialNetwork == null)
					{
						throw Util.unexpectedNull("trialNetwork", "trial_network", reader)
					}
					trialNetwork0 = opt_trialNetwork
					// Clears bit 0 (-1 and -2 gives ...11110). If only invitation_accepted is
					// present, the mask is ...11101, and bit 0 stays set so trialNetwork takes its
					// default.
					mask0 = mask0 and -2
				}
				1 ->
				{
					val opt_invitationAccepted = this.booleanAdapter.fromJson(reader)
					if (opt_invitationAccepted == null)
					{
						throw Util.unexpectedNull("invitationAccepted", "invitation_accepted", reader)
					}
					invitationAccepted0 = opt_invitationAccepted
					mask0 = mask0 and -3
				}
				-1 ->
				{
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		var constructorInstance = constructorRef
		if (constructorInstance == null)
		{
			constructorInstance =
				LoginResponse::class.java.getDeclaredConstructor(
					java.lang.Boolean.TYPE,
					java.lang.Boolean.TYPE,
					Integer.TYPE,
					Util.DEFAULT_CONSTRUCTOR_MARKER
				)
			constructorRef = constructorInstance
		}
		return constructorInstance!!.newInstance(trialNetwork0, invitationAccepted0, mask0, null)
	}

	override fun toJson(writer: JsonWriter, value: LoginResponse?)
	{
		if (value == null)
		{
			throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		}

		writer.beginObject()
		writer.name("trial_network")
		this.booleanAdapter.toJson(writer, value.trialNetwork)
		writer.name("invitation_accepted")
		this.booleanAdapter.toJson(writer, value.invitationAccepted)
		writer.endObject()
	}

	override fun toString(): String
	{
		return "GeneratedJsonAdapter(LoginResponse)"
	}
}
