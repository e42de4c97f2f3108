/*
 * Scrolls the element tied to this requester into view, suspending until the request finishes.
 */
package com.beldalor.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal class ContactEditBringPublicKeyIntoView(
    private val bringIntoViewRequester: BringIntoViewRequester,
) {
    suspend operator fun invoke() {
        bringIntoViewRequester.bringIntoView()
    }
}
