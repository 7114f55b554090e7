package com.example.chessapp.sync

enum class ChangeType {
    PROFILE_CHANGED,   // изменение профиля
    AVATAR_CHANGED,    // отдельное обновление аватара
    FRIEND_ADDED,      // запись об игроке, с которым играли
    PRESENCE,          // присутствие
    GAME_INVITE,       // приглашение в шахматы через сеть
    CHAT_MESSAGE,      // сообщение чата
    DELIVERY_ACK;      // подтверждение доставки/прочтения

    /** Разрешён ли этот тип к ретрансляции. */
    val relayable: Boolean
        get() = when (this) {
            PRESENCE, PROFILE_CHANGED, AVATAR_CHANGED, FRIEND_ADDED, GAME_INVITE,
            CHAT_MESSAGE, DELIVERY_ACK -> true
        }
}
