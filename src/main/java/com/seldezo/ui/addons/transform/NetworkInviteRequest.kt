/*
 * Posts a request to create a team network from an admin's details plus a list of contacts to
 * invite, then turns the JSON reply into a ClientAccount. send builds the tracking-tagged URL and
 * the JSON body and gives InviteResponseHandler to the HTTP client. The handler checks the reply's
 * code, collects per-username invite links, and builds the account for the normalized network
 * server. When the reply's server settings are not valid, ServersConfigCallback fetches them
 * first. Success is reported whether or not that fetch works, while failures reach onError as a
 * code string and a message.
 */
package com.seldezo.ui.addons.transform

import android.net.Uri
import com.seldezo.client.accounts.Account
import app.device.ByteArrays
import app.expiry.Callback
import app.expiry.HttpRequestClient
import app.expiry.Link
import app.roster.User
import com.seldezo.client.accounts.ClientAccount
import com.seldezo.core.ErrorHandler
import com.seldezo.platform.AppInfo
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.ServerConfig
import com.seldezo.platform.StringUtils
import org.json.JSONArray
import org.json.JSONObject

class NetworkInviteRequest(private val network: String, private val username: String, private val fullName: String, private val company: String, private val email: String, private val phone: String, private val contacts: List<User>) {
   fun send(onSuccess: (Account, Map<String, String>, Boolean) -> Unit, onError: (String, String) -> Unit) {
      var url: String? = "https://teams.example/network/generate/$network"
      val name = "transformers"
      if (url != null) {
         val utmTerm = if (StringUtils.isEmpty(name)) "" else "&utm_term=" + Uri.encode(name)
         val base: CharSequence = url
         // Without a '?', the URL becomes
         // .../generate/<network>?utm_medium=app&utm_source=android&utm_term=transformers&utm_content=<version>&utm_campaign=transformers&device_model=<encoded
         // device name>.
         val separator = if (url.contains("?")) "&" else "?"
         url = "" + base + separator + "utm_medium=app&utm_source=android" + utmTerm + "&utm_content=" + AppInfo.getVersionName() + "&utm_campaign=" + "transformers" + "&device_model=" + Uri.encode(DeviceInfo.getDeviceName())
      }

      val client: HttpRequestClient = HttpRequestClient()
      client.setMaxRetries(30000)
      val userAgent = "" + "Voxa/" + DeviceInfo.getPlatformName()
      // The handler carries both caller callbacks.
      client.setListener(InviteResponseHandler(onError, onSuccess))
      val body: JSONObject = JSONObject()
      body.put("username", username)
      body.put("name", fullName)
      body.put("company", company)
      body.put("email", email)
      // Phone is included only when non-empty; the other fields are sent even when empty.
      if (phone.length > 0) {
         body.put("phone", phone)
      }

      val contactsJson: JSONArray = JSONArray()

      for (current in contacts) {
         val contactJson: JSONObject = JSONObject()
         // Each contact is sent as its name under "username" and its display name under "name".
         contactJson.put("username", current.name)
         contactJson.put("name", current.displayName)
         contactsJson.put(contactJson)
      }

      body.put("contacts", contactsJson)
      client.sendJson(url, body, userAgent, true, true, null)
   }

   private inner class InviteResponseHandler(private val errorCallback: (String, String) -> Unit, private val successCallback: (Account, Map<String, String>, Boolean) -> Unit) : Callback {
      override fun onSuccess(link: Link?, data: Array<ByteArray?>?) {
         val emptyText = ""
         // Null chunks are dropped before the reply is concatenated and decoded as UTF-8.
         val bytes = ByteArrays.concatByteArrays(data?.filterNotNull()?.toTypedArray())
         val responseData = if (bytes == null) emptyText else String(bytes, Charsets.UTF_8)
         var adminPhone = ""
         var adminPassword = ""
         var servers: JSONObject? = null
         var isAdminEmailPublic = false
         val links = HashMap<String, String>()

         try {
            val json: JSONObject = JSONObject(responseData)
            val code = json.optString("code")
            // Only the string code "200" counts as success; any other or missing code goes to
            // errorCallback with the reply's status.
            if (code != "200") {
               errorCallback(code, json.optString("status"))
               return
            }

            // The admin username and password from the reply become the new account's credentials.
            adminPhone = json.optString("username")
            adminPassword = json.optString("password")
            servers = json.optJSONObject("servers")
            isAdminEmailPublic = json.optBoolean("isAdminEmailPublic")
            val linksJson = json.optJSONArray("links")
            if (linksJson != null) {
               val count = linksJson.length()
               if (count > 0) {
                  var index = 0

                  do {
                     val next = index + 1
                     val linkJson = linksJson.optJSONObject(index)
                     if (linkJson != null) {
                        val inviteUsername = linkJson.optString("username")
                        val inviteLink = linkJson.optString("link")
                        // Entries missing a username or link are skipped, and a repeated username
                        // keeps its last link; [{a,x},{"",y},{a,z}] gives {a:z}.
                        if (inviteUsername.length > 0 && inviteLink.length > 0) {
                           links[inviteUsername] = inviteLink
                        }
                     }

                     index = next
                  } while (next < count)
               }
            }
         } catch (e: Throwable) {
            // Parse errors are reported as code "1000" with the exception's message, or an empty
            // message.
            val message: String? = e.localizedMessage
            errorCallback("1000", message ?: emptyText)
            return
         }

         // The account points at the normalized server for the network name, not at the request
         // URL.
         val server = ServerConfig.normalizeServer(network)
         val account = ClientAccount(adminPhone, adminPassword, server)
         val serversJson: String? = if (servers == null) null else servers.toString()
         val serverConfig = ServerConfig(serversJson)
         // Valid settings from the reply are stored right away; otherwise they are requested from
         // the server before success is reported.
         if (serverConfig.isValid()) {
            account.setServers(serverConfig, serversJson)
            successCallback(account, links, isAdminEmailPublic)
         } else {
            serverConfig.requestAction(server, ServersConfigCallback(account, serverConfig, serversJson, successCallback, links, isAdminEmailPublic))
         }
      }

      override fun onError(link: Link?, errorCode: Int, errorMessage: String?) {
         // Transport errors pass the numeric code as a string.
         errorCallback(errorCode.toString(), errorMessage ?: "")
      }

      private inner class ServersConfigCallback(private val account: ClientAccount, private val serverConfig: ServerConfig, private val serversJson: String?, private val onSuccess: (Account, Map<String, String>, Boolean) -> Unit, private val links: HashMap<String, String>, private val isAdminEmailPublic: Boolean) : ErrorHandler {
         override fun onError(error: ErrorHandler.ErrorType) {
            // A failed settings fetch still reports success, with the account left without stored
            // server settings.
            this.onSuccess(this.account, this.links, this.isAdminEmailPublic)
         }

         override fun onMessage(serversConfig: String) {
            // Fetched settings are stored both as a parsed config and as the raw string.
            this.account.setServers(ServerConfig(serversConfig), serversConfig)
            this.onSuccess(this.account, this.links, this.isAdminEmailPublic)
         }
      }
   }
}
