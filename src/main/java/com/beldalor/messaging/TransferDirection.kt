/*
 * Two-value flag that tells outgoing transfers apart from incoming ones.
 */
package com.beldalor.messaging

enum class TransferDirection { OUTGOING, INCOMING }
