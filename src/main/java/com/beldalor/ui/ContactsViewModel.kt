/*
 * Backs the contacts screen by turning repository flows into StateFlows that stay alive while
 * collected, and keeping one mutable UI state for dialogs, form fields, errors and local peer
 * search. The contact list is re-sorted whenever the contacts, unread counts or last messages
 * change. Wifi changes reach the state through a default-network callback that is registered in
 * init and removed in onCleared; losing wifi ends an active scan. Add, create and delete actions
 * run in viewModelScope and report back through callbacks or the state's error field.
 */
package com.beldalor.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldalor.BeldaLorApp
import com.beldalor.R
import com.beldalor.crypto.ContactQrPayload
import com.beldalor.data.db.ContactEntity
import com.beldalor.data.db.GroupEntity
import com.beldalor.network.DiscoveredPeer
import com.beldalor.util.NetworkInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ContactsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws if the running Application is not a BeldaLorApp; every repository and
     * manager below is reached through it.
     */
    private val app = application as BeldaLorApp

    /**
     * With WhileSubscribed(5_000) the upstream stays active for five seconds after the last
     * collector leaves, so a short resubscription reuses it instead of restarting. This flow also
     * feeds contacts and totalUnread, so they share its one upstream.
     */
    val unreadByContact = app.messageRepository.observeUnreadCountsByContact()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * A contact with no entry here sorts with timestamp 0L in contacts. With equal unread counts,
     * that contact falls below every contact that has a message.
     */
    val lastMessageByContact = app.messageRepository.observeLastMessageByContact()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * Transfer progress is re-shared unchanged, starting as an empty map until the tracker emits.
     */
    val transferProgress = app.transferProgressTracker.progress
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    val groups = app.groupRepository.observeGroups()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Most unread first, then most recent message, then by name.
    val contacts = combine(
        app.contactRepository.observeContacts(),
        unreadByContact,
        lastMessageByContact,
    ) { list, unread, lastMessages ->
        list.sortedWith(
            compareByDescending<ContactEntity> { unread[it.id] ?: 0 }
                .thenByDescending { lastMessages[it.id]?.timestamp ?: 0L }
                .thenBy { it.name.lowercase() },
        )
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Sums every contact's unread count. An empty map gives 0, and so does the initial value.
     */
    val totalUnread = unreadByContact
        .map { counts -> counts.values.sum() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * The local IP and TCP port are read once here. refreshWifiState and refreshLocalIp later
     * rewrite localIp, but nothing in this class rewrites tcpPort.
     */
    private val _state = MutableStateFlow(
        ContactsUiState(
            localIp = app.localIp(),
            tcpPort = app.settingsRepository.getTcpPort(),
        ),
    )
    val state: StateFlow<ContactsUiState> = _state.asStateFlow()
    /**
     * Passed through as the manager exposes it, with no stateIn, so its sharing and initial value
     * come from the manager.
     */
    val reachabilityByContact = app.contactReachabilityManager.reachability

    private val connectivityManager =
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * All three callbacks just re-read wifi state. They run on ConnectivityManager's callback
     * thread, and MutableStateFlow.update retries its compare-and-set, so writes from here and
     * from the UI do not overwrite each other.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refreshWifiState()
        override fun onLost(network: Network) = refreshWifiState()
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) =
            refreshWifiState()
    }

    /**
     * refreshWifiState runs before registration so the state is correct before any callback
     * arrives. The peer collector runs until viewModelScope is cancelled and copies each discovery
     * list into the state.
     */
    init {
        app.ensureReachabilityRunning()
        refreshWifiState()
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        viewModelScope.launch {
            app.peerDiscovery.peers.collect { peers ->
                _state.update { it.copy(discoveredPeers = peers) }
            }
        }
    }

    /**
     * Example: while scanning, a switch from wifi to mobile data makes onWifi false, so
     * stopLocalSearch halts discovery and empties discoveredPeers.
     */
    private fun refreshWifiState() {
        val onWifi = NetworkInfo.isWifiConnected(app)
        _state.update { it.copy(localIp = app.localIp(), isWifiAvailable = onWifi) }
        if (!onWifi && _state.value.isLocalScanning) {
            stopLocalSearch()
        }
    }

    /**
     * Built fresh on each call, so the QR reflects the current name, LAN endpoint and onion
     * setting; lanEndpoint may be null.
     */
    fun qrPayload(): ContactQrPayload = ContactQrPayload(
        name = app.broadcastName(),
        publicKey = app.identityManager.publicKeyBase64,
        lanEndpoint = app.lanEndpointOrNull(),
        fingerprint = app.identityManager.fingerprint,
        onionEndpoint = app.settingsRepository.onionEndpointForQr(),
    )

    fun refreshLocalIp() {
        _state.update { it.copy(localIp = app.localIp()) }
    }

    /**
     * Without wifi this does nothing, so isLocalScanning stays false and toggleLocalSearch has no
     * visible effect.
     */
    fun startLocalSearch() {
        if (!_state.value.isWifiAvailable) return
        app.startPeerDiscovery()
        _state.update { it.copy(isLocalScanning = true) }
    }

    /**
     * Unconditional, so it also runs when no scan is active, such as from onCleared.
     */
    fun stopLocalSearch() {
        app.stopPeerDiscovery()
        _state.update { it.copy(isLocalScanning = false, discoveredPeers = emptyList()) }
    }

    fun toggleLocalSearch() {
        if (_state.value.isLocalScanning) stopLocalSearch() else startLocalSearch()
    }

    /**
     * Restarts discovery only during an active scan; otherwise it is a no-op.
     */
    fun refreshLocalSearch() {
        if (_state.value.isLocalScanning) {
            app.startPeerDiscovery()
        }
    }

    /**
     * runCatching absorbs the IllegalArgumentException that ConnectivityManager throws for a
     * callback that is not registered, so discovery is still stopped afterwards.
     */
    override fun onCleared() {
        runCatching {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
        stopLocalSearch()
        super.onCleared()
    }

    /**
     * Clearing error here stops a message from an earlier dialog showing in the menu.
     */
    fun openAddMenu() = _state.update { it.copy(showAddMenu = true, error = null) }

    fun closeAddMenu() = _state.update { it.copy(showAddMenu = false) }

    /**
     * Resets name and selection on each open, so a reopened dialog starts empty.
     */
    fun openCreateGroupDialog() {
        closeAddMenu()
        _state.update {
            it.copy(
                showCreateGroupDialog = true,
                groupName = "",
                selectedGroupMemberIds = emptySet(),
                error = null,
            )
        }
    }

    fun closeCreateGroupDialog() =
        _state.update { it.copy(showCreateGroupDialog = false, error = null) }

    fun updateGroupName(value: String) = _state.update { it.copy(groupName = value) }

    /**
     * Works on a copy because the state must get a new set to count as changed. Example: {3, 7}
     * toggled with 7 becomes {3}.
     */
    fun toggleGroupMember(contactId: Long) {
        _state.update { state ->
            val next = state.selectedGroupMemberIds.toMutableSet()
            if (contactId in next) next.remove(contactId) else next.add(contactId)
            state.copy(selectedGroupMemberIds = next)
        }
    }

    /**
     * Validation reads a snapshot, and the name is trimmed, so "  " counts as empty. Example: name
     * "Team" with only one selected contact sets group_min_members and creates nothing. Your own
     * fingerprint is passed separately and is not part of the member count.
     */
    fun createGroup(onCreated: (groupId: String) -> Unit) {
        val name = _state.value.groupName.trim()
        val members = _state.value.selectedGroupMemberIds.toList()
        if (name.isEmpty()) {
            _state.update { it.copy(error = app.getString(R.string.group_name_required)) }
            return
        }
        if (members.size < 2) {
            _state.update { it.copy(error = app.getString(R.string.group_min_members)) }
            return
        }
        viewModelScope.launch {
            val group = app.groupRepository.createGroup(
                name = name,
                memberContactIds = members,
                ownFingerprint = app.identityManager.fingerprint,
            )
            _state.update {
                it.copy(
                    showCreateGroupDialog = false,
                    groupName = "",
                    selectedGroupMemberIds = emptySet(),
                )
            }
            // The dialog is already closed and reset when invites go out; onCreated runs only
            // after sendInvitesForGroup returns.
            app.groupInviteManager.sendInvitesForGroup(group.id)
            onCreated(group.id)
        }
    }

    /**
     * Every field is cleared except the port, which is pre-filled as text from the configured TCP
     * port.
     */
    fun openAddDialog() {
        closeAddMenu()
        _state.update {
            it.copy(
                showAddDialog = true,
                addName = "",
                addIp = "",
                addPort = app.settingsRepository.getTcpPort().toString(),
                addPublicKey = "",
                addFingerprint = "",
                addOnion = "",
                error = null,
            )
        }
    }

    fun closeAddDialog() = _state.update { it.copy(showAddDialog = false, error = null) }

    fun openPasteQrDialog() {
        closeAddMenu()
        _state.update {
            it.copy(
                showPasteQrDialog = true,
                pasteQrString = "",
                error = null,
            )
        }
    }

    fun closePasteQrDialog() {
        _state.update {
            it.copy(
                showPasteQrDialog = false,
                pasteQrString = "",
                error = null,
            )
        }
    }

    fun updatePasteQrString(value: String) = _state.update { it.copy(pasteQrString = value) }

    /**
     * On a parse failure the dialog stays open with an error. On success the payload goes into
     * pendingQr, the same slot onQrScanned fills, so pasted and scanned codes both end in
     * confirmQrAdd.
     */
    fun confirmPasteQrString() {
        val payload = ContactQrPayload.fromUriString(_state.value.pasteQrString)
        if (payload == null) {
            _state.update { it.copy(error = app.getString(R.string.error_invalid_qr_code)) }
            return
        }
        _state.update {
            it.copy(
                showPasteQrDialog = false,
                pasteQrString = "",
                error = null,
                pendingQr = payload,
            )
        }
    }

    /**
     * The IP is refreshed first so the QR shown then carries the current LAN address.
     */
    fun showMyQr() {
        closeAddMenu()
        refreshLocalIp()
        _state.update { it.copy(showMyQr = true) }
    }

    fun closeMyQr() = _state.update { it.copy(showMyQr = false) }

    fun onQrScanned(payload: ContactQrPayload) {
        _state.update { it.copy(pendingQr = payload, error = null) }
    }

    fun dismissQrConfirm() = _state.update { it.copy(pendingQr = null, error = null) }

    fun updateAddName(v: String) = _state.update { it.copy(addName = v) }
    fun updateAddIp(v: String) = _state.update { it.copy(addIp = v) }
    fun updateAddPort(v: String) = _state.update { it.copy(addPort = v) }
    fun updateAddPublicKey(v: String) = _state.update { it.copy(addPublicKey = v) }
    fun updateAddFingerprint(v: String) = _state.update { it.copy(addFingerprint = v) }
    fun updateAddOnion(v: String) = _state.update { it.copy(addOnion = v) }

    /**
     * The new contact's id is handed to onAdded once the repository insert returns.
     */
    fun addFromPeer(peer: DiscoveredPeer, onAdded: (Long) -> Unit) {
        viewModelScope.launch {
            val id = app.contactRepository.addFromPeer(peer)
            onAdded(id)
        }
    }

    /**
     * Checks run in order and only the first failure is reported. Example: a name with a blank IP
     * and a blank onion gives error_lan_or_tor_required. A filled IP with port "x" gives
     * error_invalid_lan_port. An onion-only contact with port "x" skips the port check and falls
     * back to the configured port. Blank optional fields become null.
     */
    fun addManual(onAdded: (Long) -> Unit) {
        val s = _state.value
        val port = s.addPort.toIntOrNull()
        when {
            s.addName.isBlank() ->
                _state.update { it.copy(error = app.getString(R.string.error_contact_name_required)) }
            s.addIp.isBlank() && s.addOnion.isBlank() ->
                _state.update { it.copy(error = app.getString(R.string.error_lan_or_tor_required)) }
            s.addIp.isNotBlank() && port == null ->
                _state.update { it.copy(error = app.getString(R.string.error_invalid_lan_port)) }
            else -> viewModelScope.launch {
                app.contactRepository.addManual(
                    name = s.addName.trim(),
                    ipAddress = s.addIp.trim(),
                    port = port ?: app.settingsRepository.getTcpPort(),
                    publicKey = s.addPublicKey.trim().ifEmpty { null },
                    fingerprint = s.addFingerprint.trim().ifEmpty { null },
                    onionAddress = s.addOnion.trim().ifEmpty { null },
                    defaultPort = app.settingsRepository.getTcpPort(),
                ).onSuccess { id ->
                    closeAddDialog()
                    onAdded(id)
                }.onFailure { e ->
                    _state.update { it.copy(error = e.message) }
                }
            }
        }
    }

    /**
     * Does nothing without a pending QR. pendingQr is cleared only on success; after a failure it
     * stays in place and the error is shown.
     */
    fun confirmQrAdd(onAdded: (Long) -> Unit) {
        val payload = _state.value.pendingQr ?: return
        viewModelScope.launch {
            app.contactRepository.addFromQr(payload, app.settingsRepository.getTcpPort())
                .onSuccess { id ->
                    dismissQrConfirm()
                    onAdded(id)
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.message) }
                }
        }
    }

    /**
     * If the id matches no group, neither callback runs.
     */
    fun openGroup(groupId: String, onOpenChat: (String) -> Unit, onOpenInvite: (String) -> Unit) {
        viewModelScope.launch {
            val group = app.groupRepository.getGroup(groupId) ?: return@launch
            val needsInvite = app.groupRepository.needsInviteResponse(group, app.identityManager.fingerprint)
            if (needsInvite) onOpenInvite(groupId) else onOpenChat(groupId)
        }
    }

    /**
     * True only for status exactly "PENDING" on a group created by someone else, so a group you
     * created never counts as a pending invite.
     */
    fun isPendingInvite(group: GroupEntity): Boolean =
        group.localMembershipStatus == "PENDING" &&
            group.createdByFingerprint != app.identityManager.fingerprint

    fun deleteContact(id: Long) {
        viewModelScope.launch { app.contactRepository.delete(id) }
    }

    fun toggleNotificationsMuted(contactId: Long, muted: Boolean) {
        viewModelScope.launch {
            app.contactRepository.setNotificationsMuted(contactId, muted)
        }
    }
}
