/*
 * Holds the signed-in session as a state flow and decides, at startup and on later events, whether
 * the app may proceed, must log in, should retry, or is held back by an expired seat or closed
 * store. restore reads the stored token, confirms identity through merchant.me, then registers the
 * terminal, and every failure path clears the session. A shared blocked flag, reset by restore,
 * login and logout and set by seat or store failures, stops heartbeat registration until it is
 * cleared.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.core.SessionEvent
import cn.obnetix.merchant.core.TokenStore
import cn.obnetix.merchant.core.isSeatExpired
import cn.obnetix.merchant.core.isStoreClosed
import cn.obnetix.merchant.core.isUnauthorized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Owns the current session and whether it is blocked by a seat or store condition. */
class SessionController(
    private val merchant: MerchantRepository,
    private val terminals: TerminalRepository,
    private val tokenStore: TokenStore,
    private val scope: CoroutineScope,
) {
    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    /**
     * With no replay, events emitted while nobody collects are lost; the one extra slot lets
     * tryEmit succeed for a single event that a collector has not yet taken.
     */
    private val _sessionEvents = MutableSharedFlow<SessionEvent>(extraBufferCapacity = 1)
    val sessionEvents: SharedFlow<SessionEvent> = _sessionEvents.asSharedFlow()

    /**
     * Volatile so that writes made inside coroutines are seen by heartbeat callers on other
     * threads.
     */
    @Volatile
    private var blocked = false

    suspend fun restore(): StartupResult {
        blocked = false
        val token = tokenStore.readToken()
        // A null or blank token returns NeedsLogin with no network call.
        if (token.isNullOrBlank()) {
            _session.value = null
            return StartupResult.NeedsLogin
        }
        val meResult = merchant.me()
        return when (meResult) {
            is ApiResult.Ok -> {
                val session = Session.of(token, meResult.value)
                onIdentityRestored(session)
            }
            is ApiResult.ApiError -> blockedBy(meResult)
            is ApiResult.Network, is ApiResult.Parse -> retryable(meResult)
        }
    }

    fun onLoginSucceeded(session: Session): Job {
        blocked = false
        _session.value = session
        // The registration result is ignored, so login stands even if registration fails.
        return scope.launch { registerInBackground() }
    }

    fun heartbeat(): Job? {
        // Returns null when signed out or blocked, so callers can tell that no job started.
        if (_session.value == null || blocked) return null
        return scope.launch { registerInBackground() }
    }

    fun onLoggedOut() {
        blocked = false
        tokenStore.clear()
        _session.value = null
        terminals.clearTerminal()
    }

    private suspend fun onIdentityRestored(session: Session): StartupResult {
        _session.value = session
        blocked = false
        // Startup waits for registration: unauthorized, seat or store errors undo the session,
        // while any other API, network or parse failure still yields Ready; a timeout, for
        // example, keeps the user signed in.
        return terminals.register().let { registerResult ->
            when (registerResult) {
                is ApiResult.Ok -> StartupResult.Ready(session)
                is ApiResult.ApiError -> when {
                    registerResult.isUnauthorized() -> {
                        _session.value = null
                        StartupResult.NeedsLogin
                    }
                    registerResult.isSeatExpired() -> {
                        _session.value = null
                        blocked = true
                        StartupResult.SeatExpired
                    }
                    registerResult.isStoreClosed() -> {
                        _session.value = null
                        blocked = true
                        StartupResult.Closed
                    }
                    else -> StartupResult.Ready(session)
                }
                is ApiResult.Network -> StartupResult.Ready(session)
                is ApiResult.Parse -> StartupResult.Ready(session)
            }
        }
    }

    private fun blockedBy(error: ApiResult.ApiError): StartupResult {
        _session.value = null
        // An error flagged both unauthorized and seat-expired sets blocked, yet returns
        // NeedsLogin, because the check for unauthorized comes first.
        blocked = error.isSeatExpired() || error.isStoreClosed()
        return when {
            error.isUnauthorized() -> StartupResult.NeedsLogin
            error.isSeatExpired() -> StartupResult.SeatExpired
            error.isStoreClosed() -> StartupResult.Closed
            else -> StartupResult.NeedsLogin
        }
    }

    private fun retryable(result: ApiResult<*>): StartupResult {
        _session.value = null
        // The token stays stored, so a later restore can try again.
        return StartupResult.Retry(ErrorMapper.messageOf(result))
    }

    fun onSessionEvent(event: SessionEvent) {
        // Unauthorized ends the session; any other event keeps the session but stops heartbeats.
        if (event is SessionEvent.Unauthorized) {
            blocked = false
            _session.value = null
        } else {
            blocked = true
        }
        _sessionEvents.tryEmit(event)
    }

    private suspend fun registerInBackground() {
        terminals.register()
    }
}
