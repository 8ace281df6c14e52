/*
 * Links a Google account to YouTube live streaming by signing in with the YouTube scope, saving
 * the chosen account name and publishing login state and account through BehaviorSubjects. signIn
 * returns a Completable whose emitter waits in pendingEmitter until onActivityResult hands the
 * result to handleSignInResult. The init block restores a saved account with a silent sign-in.
 * createIngestion creates a broadcast and a reusable stream through the YouTube Data API, binds
 * them and returns the RTMP server and stream key on an io thread. saveAccount and clearAccount
 * keep the credential, preferences and both subjects in step.
 */
package com.bravaren.manycam.data.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.youtube.YouTube
import com.google.api.services.youtube.model.CdnSettings
import com.google.api.services.youtube.model.LiveBroadcast
import com.google.api.services.youtube.model.LiveBroadcastContentDetails
import com.google.api.services.youtube.model.LiveBroadcastSnippet
import com.google.api.services.youtube.model.LiveBroadcastStatus
import com.google.api.services.youtube.model.LiveStream
import com.google.api.services.youtube.model.LiveStreamContentDetails
import com.google.api.services.youtube.model.LiveStreamSnippet
import com.google.common.collect.Lists
import com.bravaren.manycam.R

import f7.ActivityResultHandler
import f7.StreamAccountService

import app.functional.Optional

import io.reactivex.rxjava3.subjects.BehaviorSubject

import io.reactivex.rxjava3.schedulers.Schedulers

import kotlin.Pair

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

import app.logging.LoggerFacade

import java.lang.ref.WeakReference

/**
 * The weakly held context must still be reachable while the constructor runs, because the init
 * block calls context.get()!! and throws NullPointerException if it is not.
 */
class GoogleFramework(context: WeakReference<Context>)
  : StreamAccountService
  , ActivityResultHandler {
  // Starts at false and replays the latest value to each new subscriber; the hidden view lets
  // callers observe but not emit.
  private val loggedInSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
  private val loggedIn = loggedInSubject.hide()

  // Starts empty, so subscribers see "no account" until saveAccount runs.
  private val accountSubject = BehaviorSubject.createDefault(Optional.empty<GoogleSignInAccount>())
  private val accountData = accountSubject.hide()
  private val credential: GoogleAccountCredential
  private val preferences: SharedPreferences
  private val youTube: YouTube
  private val signInClient: GoogleSignInClient
  // Holds the emitter of the sign-in Completable that is waiting for an activity result; a second
  // signIn replaces it, and handleSignInResult clears it after resolving it.
  private var pendingEmitter: CompletableEmitter? = null

  // Volatile because setStreaming may run on any thread, while createIngestion reads the flag on
  // the io scheduler.
  @Volatile
  private var streaming = false

  init {
    val scopes = Lists.newArrayList("https://www.googleapis.com/auth/youtube")
    credential = GoogleAccountCredential.usingOAuth2(context.get(), scopes)
    preferences = context.get()!!.getSharedPreferences("manycam.google.account", Context.MODE_PRIVATE)

    // Null when no account was saved or after clearAccount removed it, and then no silent sign-in
    // is attempted.
    val accountName = preferences.getString("account_name", null)
    credential.selectedAccountName = accountName
    val appName = context.get()!!.getString(R.string.app_name)
    youTube = com.google.api.services.youtube.YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
        .setApplicationName(appName)
        .setRootUrl(context.get()!!.getString(R.string.youtube_api_root_url))
        .build()
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestScopes(Scope("https://www.googleapis.com/auth/youtube"))
        .build()
    signInClient = GoogleSignIn.getClient(context.get()!!, gso)
    if (accountName != null) {
      try {
        // Silent sign-in runs only when the credential resolves the saved name to a device
        // account; a null result clears the saved state.
        if (credential.selectedAccount != null) {
          signInClient
              .silentSignIn()
              .addOnSuccessListener {
                if (it != null) {
                  saveAccount(it)
                } else {
                  clearAccount()
                }
              }.addOnCanceledListener {
                // At construction pendingEmitter is normally null, so a cancel or failure here is
                // dropped and login state stays false.
                pendingEmitter?.tryOnError(ResourceIdBasedException(R.string.canceled_by_user))
              }.addOnFailureListener {
                pendingEmitter?.tryOnError(it)
              }
        }
      } catch (e: Exception) {
        LoggerFacade.error(TAG, e)
      }
    }
    LoggerFacade.info(TAG, "Google account has been initialized")
  }

  // Blocks on a network call through execute(), so it must run off the main thread;
  // createIngestion calls it on the io scheduler.
  private fun createBroadcast(title: String, desc: String, privacy: String): LiveBroadcast {
    val broadcast = LiveBroadcast()

    val status = LiveBroadcastContentDetails()
    status.enableContentEncryption = true
    status.enableDvr = true
    status.recordFromStart = true
    status.enableAutoStart = true
    status.enableLowLatency = true
    // Set through the model's generic key access rather than a typed property.
    status["enableAutoStop"] = true

    broadcast.contentDetails = status

    val broadcastSnippet = LiveBroadcastSnippet()
    broadcastSnippet.scheduledStartTime = DateTime(System.currentTimeMillis())
    broadcastSnippet.title = title
    broadcastSnippet.description = desc
    broadcast.snippet = broadcastSnippet

    val broadcastStatus = LiveBroadcastStatus()
    broadcastStatus.privacyStatus = privacy
    broadcast.status = broadcastStatus

    // The part string names the resource sections that the insert writes and returns.
    val liveBroadcastInsert = youTube.liveBroadcasts()
        .insert("snippet,contentDetails,status", broadcast)

    return liveBroadcastInsert.execute()
  }

  // The returned stream carries cdn.ingestionInfo, from which createIngestion reads the server
  // address and stream key.
  private fun createStream(title: String, desc: String): LiveStream {
    val stream = LiveStream()
    val streamCdn = CdnSettings()
    streamCdn.frameRate = "variable"
    streamCdn.ingestionType = "rtmp"
    streamCdn.resolution = "variable"
    stream.cdn = streamCdn

    val streamContent = LiveStreamContentDetails()
    streamContent.isReusable = true
    stream.contentDetails = streamContent
    val streamSnippet = LiveStreamSnippet()
    streamSnippet.description = desc
    streamSnippet.title = title
    stream.snippet = streamSnippet
    val liveStreamInsert = youTube.liveStreams()
        .insert("snippet,cdn,contentDetails,status", stream)
    return liveStreamInsert.execute()
  }

  // RESULT_OK with a successful result saves the account, and an unsuccessful one clears it; any
  // other result code fails the emitter and clears the account. An exception becomes a
  // resource-based error, and finally makes sure each sign-in request is resolved only once.
  private fun handleSignInResult(resultCode: Int, data: Intent) {
    try {
      if (resultCode == Activity.RESULT_OK) {
        val signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
        signInResult?.also {
          if (it.isSuccess) {
            it.signInAccount?.also { acc ->
              saveAccount(acc)
            }
          } else {
            clearAccount()
          }
        }
        // Completes even when the result was unsuccessful or null, so callers learn the outcome
        // from observeLoggedIn.
        pendingEmitter?.onComplete()
      } else {
        pendingEmitter?.tryOnError(ResourceIdBasedException(R.string.google_login_rejected))
        clearAccount()
      }
    } catch (ex: Exception) {
      LoggerFacade.debug(TAG, "Failed to process google account response: $ex")
      pendingEmitter?.tryOnError(ResourceIdBasedException(R.string.err_failed_to_process_google_response))
    } finally {
      pendingEmitter = null
    }
  }

  // The credential and preferences are updated before the subjects emit, so subscribers already
  // see the new account in the credential.
  private fun saveAccount(account: GoogleSignInAccount) {
    credential.selectedAccountName = account.email
    preferences.edit().putString("account_name", account.email).apply()
    loggedInSubject.onNext(true)
    accountSubject.onNext(Optional.of(account))
  }

  // Emits the empty account before false, the reverse of saveAccount's order.
  private fun clearAccount() {
    credential.selectedAccountName = null
    preferences.edit().remove("account_name").apply()
    accountSubject.onNext(Optional.empty())
    loggedInSubject.onNext(false)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // A null Intent is ignored entirely, which leaves any pending sign-in emitter waiting.
    data?.let {
      when (requestCode) {
        REQUEST_CODE_SIGN_IN -> {
          handleSignInResult(resultCode, it)
        }
      }
    }
  }

  override fun observeLoggedIn(): Observable<Boolean> {
    return loggedIn
  }

  // Carries a string resource id for the caller to turn into a message.
  class ResourceIdBasedException(val resId: Int) : RuntimeException()

  // Runs on subscription; with a null activity the emitter is still stored but no sign-in screen
  // is launched.
  override fun signIn(activity: Activity?): Completable {
    return Completable.create { emitter ->
      activity?.also {
        it.startActivityForResult(signInClient.signInIntent, REQUEST_CODE_SIGN_IN)
      }
      pendingEmitter = emitter
    }
  }

  override fun createIngestion(
    title: String,
    description: String,
    privacy: String
  ): Maybe<Pair<String, String>> {
    // Resets the flag, so only a setStreaming(true) made during the API calls turns the result
    // into an empty completion.
    setStreaming(false)
    return Maybe.create<Pair<String, String>> { emitter ->
      try {
        var ingestionTitle = title
        // For example, an empty title gives both the broadcast and the stream the default title.
        if (ingestionTitle.isEmpty()) {
          ingestionTitle = "Default stream created by ManyCam"
        }
        val broadcastObject = createBroadcast(ingestionTitle, description, privacy)
        val liveStream = createStream(ingestionTitle, description)
        // The broadcast must be bound to the stream's id before the ingestion details can be used
        // to feed that broadcast.
        val liveBroadcastBind = youTube.liveBroadcasts()
            .bind(broadcastObject.id, "snippet")
        liveBroadcastBind.streamId = liveStream.id
        liveBroadcastBind.execute()
        val key = liveStream.cdn.ingestionInfo.streamName
        val server = liveStream.cdn.ingestionInfo.ingestionAddress
        // Completes without a value when streaming was flagged meanwhile
        if (isStreaming()) {
          emitter.onComplete()
        } else {
          emitter.onSuccess(Pair(server, key))
        }
      } catch (throwable: Throwable) {
        // API errors and a missing ingestionInfo end up here; tryOnError drops the error if the
        // subscriber has already disposed.
        emitter.tryOnError(throwable)
      }
    }.subscribeOn(Schedulers.io())
  }

  override fun setStreaming(streaming: Boolean) {
    this.streaming = streaming
  }

  override fun observeAccount(): Observable<Optional<GoogleSignInAccount>> {
    return accountData
  }

  fun isStreaming() = streaming

  companion object {
    private val TAG = GoogleFramework::class.java.simpleName
    /**
     * Shared by all instances and used only to build the YouTube client.
     */
    private val HTTP_TRANSPORT: HttpTransport = NetHttpTransport()
    private val JSON_FACTORY: JsonFactory = JacksonFactory()
    /**
     * onActivityResult must receive this same code for the result to reach handleSignInResult.
     */
    private const val REQUEST_CODE_SIGN_IN = 44032
  }

  // Local state is cleared only after Google sign-out succeeds; on cancel or failure the saved
  // account and login state stay unchanged.
  override fun signOut(): Completable {
    return Completable.create { emitter ->
      signInClient.signOut()
          .addOnSuccessListener {
            clearAccount()
            emitter.onComplete()
          }.addOnCanceledListener {
            emitter.tryOnError(ResourceIdBasedException(R.string.canceled_by_user))
          }.addOnFailureListener {
              emitter.tryOnError(it)
          }
    }
  }
}
