/*
 * Holds one immutable snapshot of a contacts screen's state: local address and port, discovered
 * peers, which add, QR or group dialogs are showing, and the text those dialogs edit.
 */
package com.beldalor.ui

import com.beldalor.crypto.ContactQrPayload
import com.beldalor.network.DiscoveredPeer

/**
 * tcpPort is an Int, while addPort keeps the typed text as a String, both defaulting to 9090.
 * Selected group members form a Set<Long>, so selecting the same id twice stores it once.
 */
data class ContactsUiState(
    val localIp: String = "",
    val tcpPort: Int = 9090,
    val discoveredPeers: List<DiscoveredPeer> = emptyList(),
    val isLocalScanning: Boolean = false,
    val showAddMenu: Boolean = false,
    val showAddDialog: Boolean = false,
    val showPasteQrDialog: Boolean = false,
    val showMyQr: Boolean = false,
    val pendingQr: ContactQrPayload? = null,
    val addName: String = "",
    val addIp: String = "",
    val addPort: String = "9090",
    val addPublicKey: String = "",
    val addFingerprint: String = "",
    val addOnion: String = "",
    val pasteQrString: String = "",
    val error: String? = null,
    val isWifiAvailable: Boolean = false,
    val showCreateGroupDialog: Boolean = false,
    val groupName: String = "",
    val selectedGroupMemberIds: Set<Long> = emptySet(),
)
