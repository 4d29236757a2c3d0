/*
 * Gathers small static helpers that concatenate strings, numbers and objects, log the result, post
 * events to the client core, or fill maps and lists passed in by the caller. Helpers that take a
 * StringBuilder append to the caller's builder in place. Any String they return is a snapshot of
 * the builder's whole contents at that moment, not just the appended part. Helpers that create
 * their own builder start empty or presized by a capacity argument. Each logging helper first
 * assembles its text and then makes exactly one LogWriter call or one logVerbose call.
 */
package app.text

import android.net.Uri
import android.os.Parcel
import androidx.fragment.app.Fragment
import app.events.Event
import app.roster.ChannelWithSettings
import app.roster.Contact
import app.session.Counter
import app.session.StringUtils
import com.google.android.gms.dynamic.IObjectWrapper
import com.seldezo.client.core.ChannelCommandRequest
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ValueHolder
import com.seldezo.client.core.logVerbose
import com.seldezo.client.core.packet.StatusRequest
import com.seldezo.core.LogWriter
import com.seldezo.core.ServerAddress
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.MainActivity
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.SeldezoClientHelper
import java.util.Locale

object TextBuilders {
    /**
     * Wraps integer, which may be null, in a ValueHolder and pairs it under str as the first
     * element.
     */
    fun newPair(integer: Integer?, str: String): Pair<String, ValueHolder> =
        Pair(str, ValueHolder(integer))

    /**
     * Appends number as decimal text: ("id=", 7, ";") gives "id=7;".
     */
    fun joinWithInt(first: String, number: Int, str: String): StringBuilder =
        StringBuilder().append(first).append(number).append(str)

    fun joinWithObjectAndLong(first: String, channel: ChannelWithSettings, str: String, time: Long): StringBuilder =
        StringBuilder().append(first).append(channel).append(str).append(time)

    @JvmStatic
    fun concatTwo(first: String, str: String): StringBuilder =
        StringBuilder().append(first).append(str)

    @JvmStatic
    fun concatThree(first: String, str1: String, str2: String): StringBuilder =
        StringBuilder().append(first).append(str1).append(str2)

    fun concatWithObject(first: String, str1: String, str2: String, channel: ChannelWithSettings, str3: String): StringBuilder =
        StringBuilder().append(first).append(str1).append(str2).append(channel).append(str3)

    @JvmStatic
    fun concatFiveStrings(str1: String, str2: String, str3: String, str4: String, str5: String): StringBuilder =
        StringBuilder().append(str1).append(str2).append(str3).append(str4).append(str5)

    @JvmStatic
    fun getAppCore(): ClientCore {
        // getInstance runs first and its result is discarded; only the client from
        // SeldezoClientHelper is returned.
        SeldezoBaseApplication.getInstance()
        return SeldezoClientHelper.getClient()
    }

    @JvmStatic
    fun postIntMessage(number: Int, clientCore: ClientCore) {
        // Wraps number in an Event and posts it to the core passed in, which need not be the one
        // from getAppCore.
        clientCore.postEvent(Event(number))
    }

    @JvmStatic
    fun addWrappedInt(number: Int, list: ArrayList<Counter>) {
        list.add(Counter(number))
    }

    /**
     * Puts the entries in argument order, so a repeated key keeps the later value: keys 1, 2, 1, 3
     * leave key 1 mapped to str3.
     */
    fun putIntKeys(
        number: Int,
        hashMap: HashMap<Int, String>,
        str1: String,
        number2: Int,
        str2: String,
        number3: Int,
        str3: String,
        number4: Int,
        str4: String,
    ) {
        hashMap.put(number, str1)
        hashMap.put(number2, str2)
        hashMap.put(number3, str3)
        hashMap.put(number4, str4)
    }

    /**
     * Follows the same order rule by string key: if str1 equals str4, that key ends up mapped to
     * number4.
     */
    fun putStringKeys(
        number: Int,
        hashMap: HashMap<String, Int>,
        str1: String,
        number2: Int,
        str2: String,
        number3: Int,
        str3: String,
        number4: Int,
        str4: String,
    ) {
        hashMap.put(str1, number)
        hashMap.put(str2, number2)
        hashMap.put(str3, number3)
        hashMap.put(str4, number4)
    }

    fun reportPrefixedText(
        request: ChannelCommandRequest,
        stringBuilder: StringBuilder,
        str: String,
        logWriter: LogWriter,
    ) {
        // Extends the caller's builder in place with the request's errorMessage and then str, and
        // logs the whole text at debug level.
        stringBuilder.append(request.errorMessage)
        stringBuilder.append(str)
        logWriter.logDebug(stringBuilder.toString())
    }

    fun reportFormatted(str1: String, contact: Contact, str2: String, logWriter: LogWriter) {
        // contact is rendered through its toString between the two strings.
        logWriter.logDebug(str1 + contact + str2)
    }

    @JvmStatic
    fun showToast(str: String, activity: MainActivity) {
        // Passes str through the network factory's getString, and the toast shows that result, not
        // str.
        activity.showToast(AppGlobals.getNetworkFactory().getString(str))
    }

    @JvmStatic
    fun sendErrorPair(str1: String, str2: String, logWriter: LogWriter) {
        logWriter.logWarning(str1 + str2)
    }

    /**
     * Posts a StatusRequest built from channel, str and number, then fetches and returns
     * AppGlobals.getCoreSettings() as a LogWriter.
     */
    fun registerAndGetResult(channel: ChannelWithSettings, str: String, number: Int, clientCore: ClientCore): LogWriter {
        clientCore.postEvent(StatusRequest(channel, str, number))
        return AppGlobals.getCoreSettings()
    }

    fun reportPair(str1: String, str2: String, logWriter: LogWriter) {
        logWriter.logDebug(str1 + str2)
    }

    fun sendErrorWithObject(str1: String, str2: String, str3: String, channel: ChannelWithSettings, logWriter: LogWriter) {
        // channel is appended last, after the three strings, through its toString.
        logWriter.logWarning(str1 + str2 + str3 + channel)
    }

    fun sendErrorThree(str1: String, str2: String, str3: String, logWriter: LogWriter) {
        logWriter.logWarning(str1 + str2 + str3)
    }

    fun reportThree(str1: String, str2: String, str3: String, logWriter: LogWriter) {
        logWriter.logDebug(str1 + str2 + str3)
    }

    @JvmStatic
    fun logBuilderOutput(stringBuilder: StringBuilder, serverAddress: ServerAddress, str: String) {
        stringBuilder.append(serverAddress)
        stringBuilder.append(str)
        logVerbose(stringBuilder.toString())
    }

    @JvmStatic
    fun appendAndSendError(stringBuilder: StringBuilder, str: String, logWriter: LogWriter) {
        stringBuilder.append(str)
        logWriter.logWarning(stringBuilder.toString())
    }

    /**
     * Linear remap: value 5, start 2, factor 10 and offset 1 give (5 - 2) * 10 + 1 = 31.
     */
    fun interpolate(value: Float, start: Float, factor: Float, offset: Float): Float =
        ((value - start) * factor) + offset

    @JvmStatic
    fun appendThree(stringBuilder: StringBuilder, str1: String, str2: String, str3: String) {
        stringBuilder.append(str1)
        stringBuilder.append(str2)
        stringBuilder.append(str3)
    }

    /**
     * Int addition wraps on overflow: Int.MAX_VALUE + 1 + 0 + 0 gives Int.MIN_VALUE.
     */
    fun sumInts(first: Int, second: Int, third: Int, fourth: Int): Int =
        first + second + third + fourth

    @JvmStatic
    fun appendFour(stringBuilder: StringBuilder, str1: String, str2: String, str3: String, str4: String) {
        stringBuilder.append(str1)
        stringBuilder.append(str2)
        stringBuilder.append(str3)
        stringBuilder.append(str4)
    }

    @JvmStatic
    fun concatStringInt(str: String, number: Int): String =
        "$str$number"

    fun concatStringIntString(str1: String, number: Int, str2: String): String =
        "$str1$number$str2"

    @JvmStatic
    fun encodeToBytes(stringBuilder: StringBuilder, str: String): ByteArray {
        stringBuilder.append(str)
        return StringUtils.toUtf8Bytes(stringBuilder.toString())
    }

    /**
     * ("a", 1, "b", 2, "c") gives "a1b2c".
     */
    fun concatMixedFive(str1: String, number: Int, str2: String, number2: Int, str3: String): String =
        "$str1$number$str2$number2$str3"

    /**
     * capacity only presizes the builder; a negative value throws NegativeArraySizeException
     * before anything is appended.
     */
    fun buildWithCapacity(capacity: Int, str: String, number: Int): String {
        val sb = StringBuilder(capacity)
        sb.append(str)
        sb.append(number)
        return sb.toString()
    }

    fun concatLong(str: String, value: Long): String =
        str + value

    fun buildWithCapacityThree(capacity: Int, str1: String, str2: String, str3: String): String {
        val sb = StringBuilder(capacity)
        sb.append(str1)
        sb.append(str2)
        sb.append(str3)
        return sb.toString()
    }

    fun concatFragment(str1: String, fragment: Fragment, str2: String): String =
        str1 + fragment + str2

    /**
     * Appends the class's binary name, such as "java.lang.String", and returns the builder's whole
     * text so far.
     */
    fun appendClassName(cls: Class<*>, stringBuilder: StringBuilder): String {
        stringBuilder.append(cls.name)
        return stringBuilder.toString()
    }

    /**
     * A null integer renders as "null": ("a", null, "b") gives "anullb".
     */
    fun concatInteger(str1: String, integer: Integer?, str2: String): String =
        str1 + integer + str2

    fun appendObjectClass(obj: Any, stringBuilder: StringBuilder, str: String): String {
        // Appends the Class object itself, whose toString adds a "class " prefix, such as "class
        // java.lang.String".
        stringBuilder.append(obj.javaClass)
        stringBuilder.append(str)
        return stringBuilder.toString()
    }

    /**
     * A null obj gives str followed by "null".
     */
    fun concatObject(str: String, obj: Any?): String =
        "$str$obj"

    @JvmStatic
    fun concatPair(str1: String, str2: String): String =
        str1 + str2

    @JvmStatic
    fun concatTriple(str1: String, str2: String, str3: String): String =
        str1 + str2 + str3

    fun concatFive(str1: String, str2: String, str3: String, str4: String, str5: String): String =
        str1 + str2 + str3 + str4 + str5

    /**
     * A null str1 counts as the text "null", of length 4: (null, 3) gives 7.
     */
    fun lengthPlus(str1: String?, number: Int): Int =
        "$str1".length + number

    fun appendUriEncoded(str: String?, stringBuilder: StringBuilder): String {
        // Uri.encode percent-escapes reserved characters, so "a b/c" becomes "a%20b%2Fc"; a null
        // str makes the builder append "null".
        stringBuilder.append(Uri.encode(str))
        return stringBuilder.toString()
    }

    @JvmStatic
    fun appendIntAndString(stringBuilder: StringBuilder, number: Int, str: String): String {
        stringBuilder.append(number)
        stringBuilder.append(str)
        return stringBuilder.toString()
    }

    fun appendStringAndChar(stringBuilder: StringBuilder, str: String, c: Char): String {
        stringBuilder.append(str)
        // c is appended as a character, not as its numeric code.
        stringBuilder.append(c)
        return stringBuilder.toString()
    }

    @JvmStatic
    fun appendTwoStrings(stringBuilder: StringBuilder, str1: String, str2: String): String {
        stringBuilder.append(str1)
        stringBuilder.append(str2)
        return stringBuilder.toString()
    }

    fun appendThreeAndReturn(stringBuilder: StringBuilder, str1: String, str2: String, str3: String): String {
        stringBuilder.append(str1)
        stringBuilder.append(str2)
        stringBuilder.append(str3)
        return stringBuilder.toString()
    }

    @JvmStatic
    fun appendErrorDetail(throwable: Throwable, stringBuilder: StringBuilder, str: String): String {
        // Builds the class name, then str, then the message; a throwable without a message adds
        // "null". IllegalStateException("x") with str ": " gives "java.lang.IllegalStateException:
        // x".
        stringBuilder.append(throwable.javaClass.name)
        stringBuilder.append(str)
        stringBuilder.append(throwable.message)
        return stringBuilder.toString()
    }

    fun toLowerLocale(locale: Locale, str1: String, str2: String, targetLocale: Locale, str3: String): String {
        // Lowercases str2 under targetLocale's rules, so with a Turkish locale "I" becomes dotless
        // "ı".
        val lowerCase = str2.lowercase(targetLocale)
        return lowerCase
    }

    fun newStringBufferWith(str: String): StringBuffer {
        // StringBuffer, unlike StringBuilder, synchronizes its methods.
        val stringBuffer = StringBuffer()
        stringBuffer.append(str)
        return stringBuffer
    }

    fun newBuilderWithChar(c: Char): StringBuilder {
        val sb = StringBuilder()
        sb.append(c)
        return sb
    }

    fun readBinderWrapper(parcel: Parcel): IObjectWrapper? {
        // Wraps the binder read at the parcel's current position as an IObjectWrapper, and a null
        // binder gives null. The parcel is then recycled, so callers must not use it afterwards.
        val objectWrapperAsInterface = IObjectWrapper.Stub.asInterface(
            parcel.readStrongBinder()
        )
        parcel.recycle()
        return objectWrapperAsInterface
    }

    fun buildWithCapacityFour(
        capacity: Int,
        str1: String,
        str2: String,
        str3: String,
        str4: String,
    ): StringBuilder {
        // Unlike buildWithCapacity and buildWithCapacityThree, this returns the builder itself, so
        // callers can keep appending.
        val stringBuilder = StringBuilder(capacity)
        stringBuilder.append(str1)
        stringBuilder.append(str2)
        stringBuilder.append(str3)
        stringBuilder.append(str4)
        return stringBuilder
    }

    @JvmStatic
    fun newBuilderWith(str: String): StringBuilder {
        val stringBuilder = StringBuilder()
        stringBuilder.append(str)
        return stringBuilder
    }
}
