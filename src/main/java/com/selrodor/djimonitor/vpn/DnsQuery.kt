/*
 * Holds one parsed query and the request fields needed for its reply.
 */
package com.selrodor.djimonitor.vpn

class DnsQuery(
    val sourceAddress: ByteArray,
    val sourcePort: Int,
    val payload: ByteArray,
    val name: String,
    val type: Int,
    val questionEnd: Int,
)
