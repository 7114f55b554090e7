/*
 * Each constant carries its own userText, so code that logs a reason through NetworkLog.reason
 * needs no separate text table.
 */
package com.example.chessapp.network

/** Причина обрыва или неудачи связи с текстом для пользователя. */
enum class DisconnectReason(val userText: String) {
    NONE("нет"),
    REMOTE_DISCONNECTED("соперник отключился"),
    CONNECT_TIMEOUT("не удалось подключиться"),
    BAD_ADDRESS("неверный адрес соперника"),
    MESSAGE_TOO_LARGE("слишком большое сообщение"),
    SEND_FAILED("сообщение не доставлено"),
    SERVICE_NOT_FOUND("устройство не отвечает как игрок"),
    SUBSCRIBE_FAILED("не удалось включить приём по Bluetooth"),
}
