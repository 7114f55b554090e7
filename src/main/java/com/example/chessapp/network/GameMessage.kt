/*
 * Serializes the messages the transports exchange. toJson maps each subclass to a fixed tag and
 * its fields, and fromJson reverses this with a when on that tag. The two mappings must stay in
 * step. A kind that only toJson handles is rejected when received, and a key renamed on one side
 * breaks parsing. Nested payloads such as frameJson and inner are plain strings, so this class
 * never looks inside them.
 */
package com.example.chessapp.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * Сообщение между устройствами: один JSON-объект, вид — в поле "t".
 * [fromJson] бросает исключение на неизвестном виде или битом тексте.
 */
sealed class GameMessage {
    /**
     * toJson leaves out a null image field, and fromJson reads the absent key back as null. mesh
     * is read with optBoolean, so a profile without it counts as false.
     */
    data class ProfileMsg(
        val userId: String,
        val name: String,
        val avatarBase64: String?,
        val backgroundBase64: String?,
        val elo: Int,
        val publicKey: String,
        val signature: String,
        val ephemeralKey: String,
        /** Профиль сеанса mesh: такая связь — не соперник партии. Гость партии его не ставит. */
        val mesh: Boolean = false,
    ) : GameMessage()

    data class GameStartMsg(val gameId: String, val hostColorWhite: Boolean, val initialSeconds: Int, val incrementSeconds: Int) : GameMessage()

    /** [ply] = 1 для первого хода партии. */
    data class MoveMsg(val gameId: String, val ply: Int, val uci: String) : GameMessage()
    data class RequestMovesMsg(val gameId: String, val fromPly: Int) : GameMessage()

    /** Ответ на [RequestMovesMsg]: ходы начиная с [fromPly]. */
    data class MovesBatchMsg(val gameId: String, val fromPly: Int, val ucis: List<String>) : GameMessage()
    data class ChatMsg(val text: String?, val imageBase64: String?) : GameMessage()
    data object ResignMsg : GameMessage()
    data object DrawOfferMsg : GameMessage()
    data class DrawAnswerMsg(val accepted: Boolean) : GameMessage()
    data object RematchOfferMsg : GameMessage()
    data class RematchAnswerMsg(val accepted: Boolean) : GameMessage()
    data object LeaveMsg : GameMessage()
    /**
     * frameJson travels as an escaped string inside this object, not as a nested object.
     */
    data class SyncMsg(val frameJson: String) : GameMessage()
    /**
     * inner, tag and seq are carried as-is; nothing here checks them.
     */
    data class SignedMsg(val inner: String, val tag: String, val seq: Long) : GameMessage()

    /**
     * Each branch sets "t" and then the field names fromJson reads.
     */
    fun toJson(): String {
        val o = JSONObject()
        when (this) {
            is ProfileMsg -> o.put("t", "profile").put("userId", userId).put("name", name)
                .put("avatarBase64", avatarBase64).put("backgroundBase64", backgroundBase64).put("elo", elo)
                .put("publicKey", publicKey).put("signature", signature).put("ephemeralKey", ephemeralKey).put("mesh", mesh)
            is GameStartMsg -> o.put("t", "start").put("gameId", gameId).put("hostColorWhite", hostColorWhite)
                .put("initialSeconds", initialSeconds).put("incrementSeconds", incrementSeconds)
            is MoveMsg -> o.put("t", "move").put("gameId", gameId).put("ply", ply).put("uci", uci)
            is RequestMovesMsg -> o.put("t", "requestMoves").put("gameId", gameId).put("fromPly", fromPly)
            is MovesBatchMsg -> o.put("t", "moves").put("gameId", gameId).put("fromPly", fromPly).put("ucis", JSONArray(ucis))
            is ChatMsg -> o.put("t", "chat").put("text", text).put("imageBase64", imageBase64)
            // Objects without fields produce just their tag.
            ResignMsg -> o.put("t", "resign")
            DrawOfferMsg -> o.put("t", "drawOffer")
            is DrawAnswerMsg -> o.put("t", "drawAnswer").put("accepted", accepted)
            RematchOfferMsg -> o.put("t", "rematchOffer")
            is RematchAnswerMsg -> o.put("t", "rematchAnswer").put("accepted", accepted)
            LeaveMsg -> o.put("t", "leave")
            is SyncMsg -> o.put("t", "sync").put("frameJson", frameJson)
            is SignedMsg -> o.put("t", "signed").put("inner", inner).put("tag", tag).put("seq", seq)
        }
        return o.toString()
    }

    companion object {
        /**
         * A missing required key or a wrong value type makes org.json throw. The BLE transport
         * catches this and skips the message.
         */
        fun fromJson(json: String): GameMessage {
            // Throws on text that is not a JSON object.
            val o = JSONObject(json)
            // null в JSON и отсутствующее поле читаются как null.
            fun opt(key: String): String? = if (o.isNull(key)) null else o.getString(key)
            // A missing "t" throws before any branch is chosen.
            return when (val t = o.getString("t")) {
                "profile" -> ProfileMsg(
                    o.getString("userId"), o.getString("name"), opt("avatarBase64"), opt("backgroundBase64"),
                    o.getInt("elo"), o.getString("publicKey"), o.getString("signature"), o.getString("ephemeralKey"),
                    o.optBoolean("mesh"),
                )
                "start" -> GameStartMsg(o.getString("gameId"), o.getBoolean("hostColorWhite"), o.getInt("initialSeconds"), o.getInt("incrementSeconds"))
                "move" -> MoveMsg(o.getString("gameId"), o.getInt("ply"), o.getString("uci"))
                "requestMoves" -> RequestMovesMsg(o.getString("gameId"), o.getInt("fromPly"))
                "moves" -> o.getJSONArray("ucis").let { a ->
                    MovesBatchMsg(o.getString("gameId"), o.getInt("fromPly"), List(a.length()) { a.getString(it) })
                }
                "chat" -> ChatMsg(opt("text"), opt("imageBase64"))
                "resign" -> ResignMsg
                "drawOffer" -> DrawOfferMsg
                "drawAnswer" -> DrawAnswerMsg(o.getBoolean("accepted"))
                "rematchOffer" -> RematchOfferMsg
                "rematchAnswer" -> RematchAnswerMsg(o.getBoolean("accepted"))
                "leave" -> LeaveMsg
                "sync" -> SyncMsg(o.getString("frameJson"))
                "signed" -> SignedMsg(o.getString("inner"), o.getString("tag"), o.getLong("seq"))
                else -> throw IllegalArgumentException("Неизвестный вид сообщения: $t")
            }
        }
    }
}
