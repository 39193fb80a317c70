/*
 * Checks the recipient rules and sms: link parsing: RecipientSelection.add answers with an outcome
 * type that carries the next selection, and parseSmsUri turns a link into prefilled addresses and
 * an optional body.
 */
package com.lannerix.jennamessages.compose

import android.net.Uri
import app.compose.coroutines.Added
import app.compose.coroutines.AlreadySelected
import app.compose.coroutines.InvalidAddress
import app.compose.coroutines.LimitReached
import app.compose.coroutines.RecipientCandidate
import app.compose.coroutines.RecipientSelection
import app.compose.coroutines.SelectedRecipient
import app.compose.coroutines.UrlDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecipientRulesTest {
    @Test
    fun selectionRejectsInvalidDuplicateAndTheHundredTwentyNinthRecipient() {
        val empty = RecipientSelection(emptyList<SelectedRecipient>())
        assertTrue(empty.add(RecipientCandidate("Shop", "SHOP-INFO", null)) is InvalidAddress)
        assertTrue(empty.add(RecipientCandidate("Odd", "1+2", null)) is InvalidAddress)
        // A blank name gives way to the address: "+1 (555) 000-1111" is stored as +15550001111 in
        // all three fields.
        val one = (empty.add(RecipientCandidate("  ", "+1 (555) 000-1111", null)) as Added).selection
        assertEquals(listOf(SelectedRecipient("+15550001111", "+15550001111", "+15550001111")), one.recipients)
        // Dots normalize to the same digits, so this is a duplicate and hands back the unchanged
        // selection instance.
        val again = one.add(RecipientCandidate("Alice", "+1.555.000.1111", null))
        assertTrue(again is AlreadySelected)
        assertSame(one, (again as AlreadySelected).selection)
        var full = empty
        // Starting again from empty, the 128 distinct numbers 5551000 to 5551127 fill the
        // selection, so the 129th add is refused.
        for (i in 0 until 128) full = (full.add(RecipientCandidate("", "555${1000 + i}", null)) as Added).selection
        assertTrue(full.add(RecipientCandidate("", "5559999", null)) is LimitReached)
        // Removing an address that is not selected returns the same instance, not a copy.
        assertSame(full, full.removeAddress("5550000"))
        assertEquals(127, (full.removeAddress("5551000").recipients as List<*>).size)
    }

    @Test
    fun smsLinksKeepThePlusOfAddressesAndDropAMalformedBody() {
        assertEquals("a b c", UrlDecoder.decodeUrl("a+b%20c"))
        // A percent sign without two hex digits after it fails the whole decode.
        assertNull(UrlDecoder.decodeUrl("50%"))
        // "+" stays literal in the address part while %2B decodes to "+"; the malformed body
        // becomes null without losing the addresses.
        val prefill = NewConversationActivity.parseSmsUri(Uri.parse("sms:+15550001111,%2B15550002222?subject=x&body=50%"))!!
        assertEquals(listOf("+15550001111", "+15550002222"), prefill.addresses)
        assertNull(prefill.body)
        assertNull(NewConversationActivity.parseSmsUri(Uri.parse("tel:+15550001111")))
    }
}
