/*
 * The suite's policy settings held by LordedorActivity.policy; no member is used yet.
 */
package com.lordedor.androidpc.common.policy;

public class Policy {
}
