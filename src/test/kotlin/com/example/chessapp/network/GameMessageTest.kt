/*
 * Checks GameMessage JSON encoding: every message kind must encode to a single line and decode to
 * an equal value. Input that is not a known, complete message must throw.
 */
package com.example.chessapp.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameMessageTest {
    @Test fun everyKindSurvivesJsonOnOneLine() {
        // The list covers each message kind, with empty strings, nulls, an empty move list,
        // newlines and quotes, and a sequence number above 32 bits.
        val all = listOf(
            GameMessage.ProfileMsg("u1", "Аня", "QUJD", null, 1450, "pub", "sig", "eph"),
            GameMessage.ProfileMsg("u2", "Bob", null, "REVG", 900, "", "", ""),
            GameMessage.GameStartMsg("g1", true, 300, 2),
            GameMessage.MoveMsg("g1", 1, "e7e8q"),
            GameMessage.RequestMovesMsg("g1", 5),
            GameMessage.MovesBatchMsg("g1", 5, listOf("e2e4", "e7e5")),
            GameMessage.MovesBatchMsg("g1", 7, emptyList()),
            GameMessage.ChatMsg("строка 1\nстрока 2 \"кавычки\"", null),
            GameMessage.ChatMsg(null, "aW1n"),
            GameMessage.ResignMsg,
            GameMessage.DrawOfferMsg,
            GameMessage.DrawAnswerMsg(true),
            GameMessage.RematchOfferMsg,
            GameMessage.RematchAnswerMsg(false),
            GameMessage.LeaveMsg,
            GameMessage.SyncMsg("{\"f\":\"hello\"}"),
            GameMessage.SignedMsg("{\"t\":\"sync\"}", "tag==", 1L shl 40),
        )
        for (message in all) {
            val json = message.toJson()
            // Messages travel as lines, so an embedded newline would split one message into two.
            assertFalse(json, json.contains('\n'))
            assertEquals(message, GameMessage.fromJson(json))
        }
    }

    @Test fun unknownOrBrokenMessagesThrow() {
        // The cases include an empty string, plain text, an object without a type, an unknown
        // type, a move missing its move field, and a JSON array.
        for (bad in listOf("", "not json", "{}", "{\"t\":\"teleport\"}", "{\"t\":\"move\",\"gameId\":\"g\",\"ply\":1}", "[1,2]")) {
            try {
                GameMessage.fromJson(bad)
                fail("accepted: $bad")
            } catch (expected: Exception) {
            }
        }
    }
}
