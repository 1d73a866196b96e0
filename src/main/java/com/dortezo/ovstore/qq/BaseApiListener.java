package com.dortezo.ovstore.qq;

/** Listener for QQ's open API calls; LoginActivity makes no such call yet. */
public class BaseApiListener {
}
