/*
 * Spinner dropdown adapter whose items are just the bank names, in list order.
 */
package com.midazo.juruscasino.adapter

import android.content.Context
import android.widget.ArrayAdapter

class BankAdapter(context: Context, list: List<BankModel>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list.map { it.name })
