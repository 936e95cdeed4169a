/*
 * Immutable bank entry that pairs an id with its shown name.
 */
package com.midazo.juruscasino.adapter

class BankModel(val id: String, val name: String)
