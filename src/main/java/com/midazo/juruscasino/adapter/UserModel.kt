/*
 * Immutable holder for a single name string.
 */
package com.midazo.juruscasino.adapter

class UserModel(val name: String)
