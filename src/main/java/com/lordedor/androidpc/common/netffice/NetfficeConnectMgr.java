/*
 * The link to the Netffice apps held by LordedorActivity.netfficeConnectMgr; no member is used yet.
 */
package com.lordedor.androidpc.common.netffice;

public class NetfficeConnectMgr {
}
