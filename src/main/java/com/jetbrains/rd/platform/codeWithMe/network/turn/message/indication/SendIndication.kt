/*
 * Builds, with ice4j, a TURN Send indication for one peer and payload under a new transaction ID.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.message.indication

import org.ice4j.TransportAddress
import org.ice4j.message.Indication
import org.ice4j.message.MessageFactory
import org.ice4j.stack.TransactionID

// A TURN Send indication that relays data to the peer
class SendIndication(private val peer: TransportAddress, private val data: ByteArray) {
  fun create(): Indication {
    // Each call to create makes a new ID, so two calls give two separate messages.
    val transactionId = TransactionID.createNewTransactionID().bytes
    return MessageFactory.createSendIndication(peer, data, transactionId).apply { setTransactionID(transactionId) }
  }
}
