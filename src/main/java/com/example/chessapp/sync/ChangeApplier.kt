package com.example.chessapp.sync

import android.content.Context
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.PlayerAnnouncement
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.security.KnownPeers
import org.json.JSONObject

/**
 * Применяет полученное изменение к локальному хранилищу:
 *  - PROFILE_CHANGED → оповещение игрока в MeshRegistry;
 *  - FRIEND_ADDED    → запись «с кем я играл».
 */
class ChangeApplier(private val context: Context) {

    fun apply(change: Change) {
        try {
            when (change.type) {
                ChangeType.PROFILE_CHANGED -> applyAnnouncement(change)
                ChangeType.FRIEND_ADDED -> applyFriend(change)
                // Остальные типы здесь не применяются.
                ChangeType.AVATAR_CHANGED, ChangeType.PRESENCE, ChangeType.GAME_INVITE,
                ChangeType.CHAT_MESSAGE, ChangeType.DELIVERY_ACK -> Unit
            }
        } catch (e: Exception) {
            NetworkLog.log("SYNC", "Не удалось применить изменение ${change.type}: ${e.message}")
        }
    }

    private fun applyAnnouncement(change: Change) {
        val a = PlayerAnnouncement.fromChange(change) ?: return
        if (a.userId == ProfileStore.userId()) return       // своё — не учим

        // Если ключ игрока уже закреплён, оповещение должно быть подписано этим ключом,
        // а отпечаток в нём — с ним совпадать.
        val pinnedPub = KnownPeers(context).publicKeyOf(a.userId)
        if (pinnedPub != null) {
            val pinnedFp = BleTransport.fingerprintOf(pinnedPub)
            if (a.keyFingerprint != pinnedFp || change.authorKey != pinnedPub || !change.signatureValid()) {
                NetworkLog.log("MESH", "Оповещение с чужим именем отклонено: ${a.userId}")
                return
            }
        }
        MeshRegistry.applyAnnouncement(a)
        a.keyFingerprint?.let { MeshRegistry.linkByFingerprint(a.userId, it) }
    }

    private fun applyFriend(change: Change) {
        val o = JSONObject(change.payload)
        // Автор — всегда userId изменения; payload не может назвать другого автора.
        val uid = change.userId
        if (uid.isBlank()) return
        if (o.optString("userId", uid) != uid) {
            NetworkLog.log("SYNC", "Запись с несовпадающим автором отклонена")
            return
        }
        // Уже известные данные об игроке служат значениями по умолчанию.
        val existing = FriendsStore.list().firstOrNull { it.userId == uid }
        FriendsStore.recordOpponent(FriendEntry(
            userId = uid,
            name = o.optString("name", existing?.name ?: "Игрок"),
            avatarBase64 = existing?.avatarBase64,
            backgroundBase64 = existing?.backgroundBase64,
            elo = o.optInt("elo", existing?.elo ?: 0), // не затираем известный ELO нулём
            lastPlayedMs = maxOf(o.optLong("at", change.timestamp), existing?.lastPlayedMs ?: 0L)
        ))
    }
}
