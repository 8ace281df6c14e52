/*
 * Connects the app to Facebook: it tracks login state and the user's profile, fetches the user's
 * groups and pages behind a one-minute cache, and posts live videos to a target. Each asynchronous
 * operation stores its emitter in a field when it starts, and the matching response handler
 * reports to whatever emitter that field holds. The group, page and live-video handlers clear
 * their emitter when they finish. Login state, profile, lists and fetching flags live in the
 * *Subject fields, and callers receive the matching stream fields. applyAccessToken is the one
 * place that sets the login flag and drops the caches on logout. The init block routes login
 * results and token changes through it, and messageFor turns this class's exceptions into text for
 * the user.
 */
package com.bravaren.manycam.data.facebook

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import com.facebook.FacebookException
import com.facebook.c0_2
import com.facebook.e0_2
import com.facebook.j0_2
import com.facebook.k0_2
import com.facebook.m0_2
import com.facebook.n0_2
import com.facebook.n_2
import com.facebook.q0_2
import com.facebook.q_2
import com.facebook.s_2
import com.bravaren.manycam.R
import l5.d0_2
import l5.f0_2
import logging.Logger
import org.json.JSONException
import org.json.JSONObject
import social.FacebookAccountProvider
import social.FacebookGroup
import social.FacebookLiveProvider
import social.FacebookPage
import social.FacebookTargetProvider
import java.util.Date

// FIXME: We need to support pagination on groups
class FacebookFramework(): FacebookTargetProvider, FacebookAccountProvider, FacebookLiveProvider{

    /**
     * Carries a string resource id instead of a message, so messageFor can resolve the text with a
     * Context; raised when groups, pages or a live stream fail without a request error.
     */
    class ResourceIdBasedException(val messageResId : Int) : RuntimeException()

    /**
     * Wraps the request error object taken from a response; messageFor reads its b() and c()
     * values.
     */
    class FacebookRequestException(val requestError: s_2) : RuntimeException()

    companion object {
        /**
         * For FacebookRequestException, requestError.b() values 190 and 475 map to fixed strings,
         * and any other value uses requestError.c(), or "Unknown error" when that is null.
         * Resource-based exceptions are resolved with getString, and any other throwable returns
         * its own message, which may be null.
         */
        fun messageFor(t : Throwable, context: Context) : String? {
            return when(t){
                is FacebookRequestException -> {
                    when (t.requestError.b()){
                        190 -> context.getString(R.string.err_streaming_not_allowed)
                        475 -> context.getString(R.string.err_suspicious_activity)
                        else -> t.requestError.c() ?: "Unknown error"
                    }
                }
                is ResourceIdBasedException -> {
                    context.getString(t.messageResId)
                }
                else -> t.message
            }
        }

        private val tag = FacebookFramework::class.java.simpleName
        /**
         * The publish permissions requested at login.
         */
        @JvmField
        val PERMISSIONS = arrayOf("publish_video", "publish_to_groups", "pages_manage_posts")
    }

    /**
     * Starts at false and is written only by applyAccessToken; hasLoggedIn reads it back.
     */
    private val isLoggedInSubject = la.a_2.M(false)
    private val isLoggedIn = isLoggedInSubject.s()
    /**
     * Seeded in init with the profile present at construction, then updated by the profile
     * listener.
     */
    private val profileSubject = la.a_2.L<j3.b_2<n0_2>>()
    private val profile = profileSubject.s()
    /**
     * Null means no usable cache; markGroupsFetched sets it one minute ahead and clearCaches
     * resets it.
     */
    private var groupsExpiry: Date? = null
    private val groupsSubject = la.a_2.M<List<FacebookGroup>>(emptyList())
    private val groups: o9.m<List<FacebookGroup>> = groupsSubject.s()
    private var pagesExpiry: Date? = null
    private val pagesSubject = la.a_2.M<List<FacebookPage>>(emptyList())
    private val pages: o9.m<List<FacebookPage>> = pagesSubject.s()
    private val isFetchingGroupsSubject = la.a_2.M(false)
    private val isFetchingGroups: o9.m<Boolean> = isFetchingGroupsSubject.s()
    private val isFetchingPagesSubject = la.a_2.M(false)
    private val isFetchingPages : o9.m<Boolean> = isFetchingPagesSubject.s()

    /**
     * loginEmitter is replaced on each login attempt and never cleared, so login callbacks notify
     * the most recent caller. The other three are set to null in their response handlers' finally
     * blocks, and a non-null groupsEmitter or pagesEmitter marks a fetch in flight.
     */
    private var loginEmitter: o9.i_2<com.facebook.a_2>? = null
    private var liveVideoEmitter: o9.r_2<Pair<String, String>>? = null
    private var groupsEmitter : o9.b_2? = null
    private var pagesEmitter : o9.b_2? = null
    /**
     * Assigned in init before the login callback is registered; onActivityResult forwards results
     * to it.
     */
    private val callbackManager: n_2

    /**
     * Valid only when an expiry exists and the current time is strictly before it; a fetch that
     * succeeds at time t stays valid until t + 60000 ms.
     */
    private fun isGroupsCacheValid() : Boolean{
        return groupsExpiry?.let{ Date().before(it)} ?: false
    }

    private fun isPagesCacheValid() : Boolean{
        return pagesExpiry?.let{ Date().before(it)} ?: false
    }

    /**
     * A null token counts as logged out, and otherwise the token's p() decides. On logout the
     * caches are cleared before the flag is written, so the lists are already empty when the
     * logged-out state is published.
     */
    private fun applyAccessToken(accessToken: com.facebook.a_2?){
        val loggedOut = accessToken?.let{ it.p() } ?: true
        if (loggedOut){
            clearCaches()
        }
        isLoggedInSubject.c(!loggedOut)
    }

    private fun clearCaches(){
        pagesSubject.c(emptyList())
        groupsSubject.c(emptyList())
        pagesExpiry = null
        groupsExpiry = null
    }

    // Fetched groups stay cached for one minute
    private fun markGroupsFetched(){
        groupsExpiry = Date(System.currentTimeMillis() + 60_000)
    }

    // Fetched pages stay cached for one minute
    private fun markPagesFetched(){
        pagesExpiry = Date(System.currentTimeMillis() + 60_000)
    }


    /**
     * The emitter must be stored before the request is built, because onGroupsResponse reports to
     * the field, not to a parameter.
     */
    private fun requestGroups(emitter : o9.b_2){
        groupsEmitter = emitter
        fetchGroups()
    }

    private fun requestPages(emitter : o9.b_2){
        pagesEmitter = emitter
        fetchPages()
    }

    /**
     * Sets the fetching flag to true; onGroupsResponse sets it back to false in its finally block.
     * The request uses the token from com.facebook.a_2.u.e() at call time.
     */
    private fun fetchGroups(){
        isFetchingGroupsSubject.c(true)
        e0_2(
            com.facebook.a_2.u.e(),
            "/me/groups",
            bundleOf(
                Pair("fields", "id,name,cover")
            ),
            k0_2.GET,
            { response -> onGroupsResponse(this,response) }
        ).l()
    }

    /**
     * Same flow as fetchGroups, but it also asks for access_token on each page entry.
     */
    private fun fetchPages(){
        isFetchingPagesSubject.c(true)
        e0_2(
            com.facebook.a_2.u.e(),
            "/me/accounts",
            bundleOf(
                Pair("fields", "id,name,access_token,cover")
            ),
            k0_2.GET,
            { response -> onPagesResponse(this,response) }
        ).l()
    }

    /**
     * Copies every value except the token string from the current token; the !! throws
     * NullPointerException when no current token exists.
     */
    private fun createAccessToken(token : String) = with(com.facebook.a_2.u.e()!!){
        com.facebook.a_2(
            token,
            this.c(),
            this.n(),
            this.k(),
            this.f(),
            null,
            null,
            null,
            null,
            null
        )
    }

    /**
     * Falls back to false when the login holder returns null.
     */
    private fun hasLoggedIn() : Boolean {
        return isLoggedInSubject.N() ?: false
    }


    /**
     * Lets login results coming back through the activity reach the callback registered in init.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.a(requestCode, resultCode, data)
    }

    /**
     * Every login outcome (success, cancel or error) re-applies the current token, so the login
     * flag follows the result. The call after registration sets the initial state from any token
     * present at construction.
     */
    init {
        // Enable verbose Facebook SDK logging
        c0_2.j(m0_2.GRAPH_API_DEBUG_INFO)
        c0_2.j(m0_2.DEVELOPER_ERRORS)
        c0_2.j(m0_2.INCLUDE_RAW_RESPONSES)


        callbackManager = n_2.b_2.a()
        d0_2
            .j
            .c()
            .z(
                callbackManager,
                object : q_2<f0_2> {

                    // Hands loginResult.a() to the waiting caller before the login state is
                    // updated.
                    override fun onSuccess(loginResult: f0_2) {
                        loginEmitter?.onSuccess(loginResult.a())
                        n0_2.n.a()
                        applyAccessToken(com.facebook.a_2.u.e())
                    }

                    // A cancelled login completes the caller's operation without a value.
                    override fun onCancel() {
                        loginEmitter?.onComplete()
                        applyAccessToken(com.facebook.a_2.u.e())
                    }


                    override fun a(error: FacebookException) {
                        Logger.logException(tag, "Failed to login to Facebook", error )
                        loginEmitter?.a(error)
                        applyAccessToken(com.facebook.a_2.u.e())
                    }
                }
            )
        applyAccessToken(com.facebook.a_2.u.e())

        object : q0_2(){
            // currentProfile may be null; it is stored wrapped by j3.b_2.f.
            override fun b(oldProfile: n0_2?, currentProfile: n0_2?) {
                profileSubject.c( j3.b_2.f( currentProfile))
            }
        }.c()
        // Gives profileStream a value from construction, before any profile change occurs.
        val profile = n0_2.n.b()
        profileSubject.c(j3.b_2.f(profile))
        n0_2.n.a()

        object : com.facebook.i_2(){
            // Routes every token change, including logout, through applyAccessToken.
            override fun d(oldAccessToken: com.facebook.a_2?, currentAccessToken: com.facebook.a_2?) {
                applyAccessToken(currentAccessToken)
            }
        }.e()
    }

    /**
     * Has three cases. If a fetch is already in flight, it returns o9.a_2.b() without waiting for
     * that fetch. If the cache is valid, it clears the fetching flag and returns the same.
     * Otherwise the lambda passed to o9.a_2.c calls requestGroups with its emitter. For example, a
     * second call 30 s after a successful fetch takes the cache branch.
     */
    override fun ensureGroups() : o9.a_2{
        if (groupsEmitter != null){
            return o9.a_2.b()
        }
        if (isGroupsCacheValid()){
            isFetchingGroupsSubject.c(false)
            return o9.a_2.b()
        }
        return o9.a_2.c { requestGroups(it) }
            .o(ka.a_2.b())
    }

    /**
     * Returns an empty list when the holder returns null.
     */
    override fun groupsList() : List<FacebookGroup> {
        return groupsSubject.N() ?: emptyList()
    }

    override fun isFetchingGroupsStream() : o9.m<Boolean>{
        return isFetchingGroups
    }

    override fun isFetchingPagesStream() : o9.m<Boolean>{
        return isFetchingPages
    }

    override fun findGroup(id: String?): FacebookPage? {
        return pagesSubject.N()?.find { it.id == id }
    }

    /**
     * Mirrors ensureGroups, using the pages emitter, cache and flag.
     */
    override fun ensurePages() : o9.a_2{
        if (pagesEmitter != null){
            return o9.a_2.b()
        }
        if (isPagesCacheValid()){
            isFetchingPagesSubject.c(false)
            return o9.a_2.b()
        }
        return o9.a_2.c { requestPages(it) }
            .o(ka.a_2.b())
    }

    override fun pagesList() : List<FacebookPage> {
        return pagesSubject.N() ?: emptyList()
    }

    override fun pagesStream() : o9.m<List<FacebookPage>>{
        return pages
    }

    override fun groupsStream() : o9.m<List<FacebookGroup>>{
        return groups
    }

    /**
     * When already logged in, this resolves at once with the current token and requests no new
     * permissions.
     */
    override fun loginForPermissions(activity: Activity?) : o9.h_2<com.facebook.a_2>{
        return o9.h_2.b { loginForPublishIfNeeded(activity, it) }
    }

    override fun loginForRead(activity: Activity?) : o9.h_2<com.facebook.a_2>{
        return o9.h_2.b { loginForReadIfNeeded(activity, it) }
    }

    /**
     * False when no current token exists; otherwise true only if the token's k() collection
     * contains the exact permission string.
     */
    override fun hasPermission(permission : String): Boolean {
        val token = com.facebook.a_2.u.e()
        return  token?.k()?.let {
            it.contains(permission)
        } ?: false
    }

    override fun loggedInStream() : o9.m<Boolean>{
        return isLoggedIn
    }

    override fun profileStream() : o9.m<j3.b_2<n0_2>>{
        return profile
    }

    // Always asks for the publish permissions, even when already logged in
    override fun loginForPublish(activity: Activity?) : o9.h_2<com.facebook.a_2>{
        return o9.h_2.b {
            loginEmitter = it
            d0_2.j.c().o(activity!!, listOf(*PERMISSIONS))
        }
    }

    /**
     * liveVideoEmitter is a single field, so a second stream started before the first response
     * arrives replaces the first caller's emitter.
     */
    override fun startLiveStream(streamTarget: String, params: Bundle, customToken : String?) : o9.q_2<Pair<String, String>>{
        return o9.q_2.c {
            beginLiveStream(streamTarget, params, customToken, it)
        }
    }


    /**
     * If the flag says logged in but no current token exists, the caller fails with "Server is
     * unavailable". Otherwise login starts with an empty permission list, and activity!! throws
     * when activity is null.
     */
    private fun loginForReadIfNeeded(activity: Activity?, emitter: o9.i_2<com.facebook.a_2>){
        if (hasLoggedIn()){
            com.facebook.a_2.u.e()?.let{
                emitter.onSuccess(it)
            } ?: run {
                emitter.a(RuntimeException("Server is unavailable"))
            }
            return
        }
        loginEmitter = emitter
        d0_2.j.c().u(activity!!, emptyList())
    }

    /**
     * Same flow as loginForReadIfNeeded, except a new login asks for PERMISSIONS.
     */
    private fun loginForPublishIfNeeded(activity: Activity?, emitter: o9.i_2<com.facebook.a_2>){
        if (hasLoggedIn()) {
            com.facebook.a_2.u.e()?.let {
                emitter.onSuccess(it)
            } ?: run {
                emitter.a(RuntimeException("Server is unavailable"))
            }
            return
        }
        loginEmitter = emitter

        d0_2.j.c().o(activity!!, listOf(*PERMISSIONS))
    }



    private fun beginLiveStream(streamTarget: String, params: Bundle, customToken: String?, emitter : o9.r_2<Pair<String, String>>) {
        liveVideoEmitter = emitter
        postLiveVideo(streamTarget, params, customToken)
    }

    /**
     * A custom token replaces only the token string (see createAccessToken). A rawDestination of
     * "12345" posts the data bundle to "/12345/live_videos".
     */
    private fun postLiveVideo(rawDestination: String, data: Bundle?, customToken: String?) {
        val token = if(customToken != null) createAccessToken(customToken) else com.facebook.a_2.u.e()
        val request = e0_2(
            token,
            "/${rawDestination}/live_videos",
            data,
            k0_2.POST,
            { response -> onLiveVideoResponse(this,response) }
        )
        request.l()
    }

    /**
     * A request error fails the caller with FacebookRequestException. A JSON body yields Pair(id,
     * secure_stream_url), and a missing key throws JSONException, which is logged and reported as
     * a resource error. The finally block clears the emitter even after the early returns.
     */
    private fun onLiveVideoResponse(framework: FacebookFramework, response: j0_2){
        try {
            response.b()?.let{
                framework.liveVideoEmitter?.a(FacebookRequestException(it))
                return
            }
            response.c()?.let {
                val id = it.getString("id")
                val secureStreamUrl = it.getString("secure_stream_url")
                framework.liveVideoEmitter?.let { emitter ->
                    emitter.onSuccess(Pair(id, secureStreamUrl))
                    return
                }
            }
            Logger.logError(
                tag,
                "Failed to receive JSONObject response from Facebook, returned null"
            )
            framework.liveVideoEmitter?.a(ResourceIdBasedException( R.string.err_failed_to_start_streaming))
        }
        catch (e: JSONException){
            Logger.logException(tag,  "Failed to parse response from facebook" , e)
            framework.liveVideoEmitter?.a(ResourceIdBasedException( R.string.err_failed_to_start_streaming))
        }
        finally {
            framework.liveVideoEmitter = null
        }
    }


    /**
     * Each element of "data" becomes a FacebookGroup. The list is stored first, then the caller is
     * completed, then the expiry is set. Every path reaches finally, which clears the emitter and
     * the fetching flag so the next ensureGroups call can fetch again.
     */
    private fun onGroupsResponse(framework: FacebookFramework, response: j0_2){
        try{
            response.b()?.also {
                framework.groupsEmitter?.a( FacebookRequestException(it) )
            }
            ?: run{
                response.c()?.let {
                    val data = it.getJSONArray("data")
                    val groups: MutableList<FacebookGroup> = mutableListOf()
                    for (i in 0 until data.length()) {
                        val jsonObject = data.get(i) as JSONObject
                        groups.add(FacebookGroup(jsonObject))
                    }

                    framework.groupsSubject.c(groups)
                    framework.groupsEmitter?.onComplete()
                    framework.markGroupsFetched()
                } ?: run{
                    Logger.logError(
                        tag,
                        "Failed to receive JSONObject response from Facebook, returned null"
                    )
                    framework.groupsEmitter?.a( ResourceIdBasedException(R.string.err_failed_to_get_groups) )
                }
            }
        }
        catch (e: JSONException){
            framework.groupsEmitter?.a( ResourceIdBasedException(R.string.err_failed_to_get_groups) )
        }
        finally {
            framework.groupsEmitter = null
            framework.isFetchingGroupsSubject.c(false)
        }
    }

    /**
     * Same shape as onGroupsResponse. On a request error or a null body, the current page list, or
     * an empty one, is written back to pagesSubject.
     */
    private fun onPagesResponse(framework: FacebookFramework, response: j0_2){
        try{
            response.b()?.let {
                framework.pagesEmitter?.a( FacebookRequestException(it) )
                framework.pagesSubject.c(framework.pagesSubject.N() ?: emptyList())
            }
            ?: run{
                response.c()?.let {
                    val data = it.getJSONArray("data")
                    val pages: MutableList<FacebookPage> = mutableListOf()
                    for (i in 0 until data.length()) {
                        val jsonObject = data.get(i) as JSONObject
                        pages.add(FacebookPage(jsonObject))
                    }

                    framework.pagesSubject.c(pages)
                    framework.pagesEmitter?.onComplete()
                    framework.markPagesFetched()
                } ?: run{
                    Logger.logError(
                        tag,
                        "Failed to receive JSONObject response from Facebook, returned null"
                    )
                    framework.pagesEmitter?.a( ResourceIdBasedException(R.string.err_failed_to_get_pages) )
                    framework.pagesSubject.c(framework.pagesSubject.N() ?: emptyList())
                }
            }
        }
        catch (e: JSONException){
            // The emitter is cleared and the fetching flag reset in finally, after this failure is
            // reported.
            Logger.logException(tag,  "Failed to parse response from facebook" , e )
            framework.pagesEmitter?.a( ResourceIdBasedException(R.string.err_failed_to_get_pages) )
        }
        finally {
            framework.pagesEmitter = null
            framework.isFetchingPagesSubject.c(false)
        }
    }
}
