package com.example.chessapp.sync

import android.content.Context

import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.security.KnownPeers

import org.json.JSONObject

/**
 * Двигатель синхронизации отдельной сессии. Не знает про сокеты напрямую —
 * принимает кадры через [onFrame] и отдаёт исходящие через колбэк [sendFrame].
 *
 * Отправка идёт пачками: за один проход — не больше [batchSize] записей и не
 * больше [MAX_BATCH_CHARS] символов с учётом накладных расходов на запись.
 */
class SyncEngine(
    private val context: Context,
    private val db: AppDatabase,
    private val clock: LamportClock,
    private val selfDeviceId: String,
    private val selfUserId: String,
    private val relayEnabled: () -> Boolean,
    private val onApply: (Change) -> Unit,
    private val sendFrame: (SyncFrame) -> Unit
) {
    private var peerDeviceId: String? = null
    /** Идентификаторы изменений, о которых пир сообщил в Hello. */
    private var peerKnownIds: Set<String> = emptySet()

    /**
     * Очередь изменений, которые ещё нужно отправить этому пиру. Заполняется
     * при каждом `Hello` и расходуется пачками по мере получения `Ack`.
     */
    private var pendingQueue: List<Change> = emptyList()
    private val knownPeers = KnownPeers(context)

    /** Максимум изменений за один кадр delta. */
    private val batchSize = 25

    /** Предел суммарного числа символов в одном кадре delta. */
    private val MAX_BATCH_CHARS = 60_000

    /** Оценка накладных расходов на одно изменение сверх длины его payload. */
    private val CHANGE_OVERHEAD_CHARS = 300

    /** Допуск на расхождение часов пира при проверке "отметка из будущего". */
    private val CLOCK_SKEW_MS = 5 * 60_000L

    /** Максимальный возраст отметки присутствия, которую ещё принимаем. */
    private val MAX_PRESENCE_AGE_MS = 60 * 60_000L

    /**
     * Открывает сессию: если журнал большой, шлёт не весь список идентификаторов,
     * а только последнюю порцию вместе с отметкой времени самого старого из них.
     */
    fun startSession() {
        val allIds = db.allChangeIds()
        if (allIds.size > SyncFrame.MAX_KNOWN_IDS) {
            val lastIds = db.recentChangeIds(SyncFrame.MAX_KNOWN_IDS)
            sendFrame(
                SyncFrame.Hello(
                    deviceId = selfDeviceId,
                    userId = selfUserId,
                    knownChangeIds = lastIds,
                    oldestKnownAt = db.oldestTimestampOf(lastIds)
                )
            )
        } else {
            sendFrame(
                SyncFrame.Hello(
                    deviceId = selfDeviceId,
                    userId = selfUserId,
                    knownChangeIds = allIds,
                    oldestKnownAt = 0L
                )
            )
        }
    }

    fun onFrame(frame: SyncFrame) {
        when (frame) {
            is SyncFrame.Hello -> handleHello(frame)
            is SyncFrame.Delta -> handleDelta(frame)
            is SyncFrame.Ack -> handleAck(frame)
        }
    }

    /**
     * Запоминает пира, отмечает его присутствие, записывает собственное изменение
     * о присутствии и начинает отправку недостающих пиру изменений.
     */
    private fun handleHello(hello: SyncFrame.Hello) {
        peerDeviceId = hello.deviceId
        peerKnownIds = hello.knownChangeIds
        val now = System.currentTimeMillis()
        db.updatePresence(hello.userId, now, "local")

        val presenceVersion = clock.next()
        recordLocal(
            type = ChangeType.PRESENCE,
            payload = JSONObject().put("userId", hello.userId).put("seenAt", System.currentTimeMillis()).toString(),
            version = presenceVersion
        )

        pendingQueue = db.changesMissingFor(
            peerDeviceId = hello.deviceId,
            peerUserId = hello.userId,
            peerKnownIds = hello.knownChangeIds,
            oldestKnownAt = hello.oldestKnownAt
        )
        sendNextBatch()
    }

    /**
     * Берёт следующую пачку из [pendingQueue] и отправляет один кадр delta.
     *
     * Количество изменений в пачке ограничено двумя лимитами сразу (что сработает
     * быстрее): фиксированным [batchSize] и суммарным числом символов payload.
     */
    private fun sendNextBatch() {
        if (pendingQueue.isEmpty()) return
        val batch = mutableListOf<Change>()
        var batchChars = 0
        for (change in pendingQueue) {
            val changeChars = change.payload.length + CHANGE_OVERHEAD_CHARS
            // Если это не первое изменение пачки и оно уже не влезает в бюджет —
            // обрезаем тут, оставив остальное в очереди до следующего цикла.
            // Первое изменение в пачке берём при любом размере.
            if (batch.isNotEmpty() && batchChars + changeChars > MAX_BATCH_CHARS) break
            batch.add(change)
            batchChars += changeChars
            if (batch.size >= batchSize) break
        }
        pendingQueue = pendingQueue.drop(batch.size)
        // remaining = сколько изменений ещё ждёт в очереди ПОСЛЕ этой пачки
        sendFrame(SyncFrame.Delta(changes = batch, remaining = pendingQueue.size))
    }

    private fun handleDelta(delta: SyncFrame.Delta) {
        val stored = mutableListOf<String>()
        for (change in delta.changes) {
            if (!change.integrityValid()) continue
            val forMe = change.targetUserId == null || change.targetUserId == selfUserId
            clock.observe(change.version)
            val isNew = db.insertChange(change, appliedLocally = forMe)
            stored.add(change.changeId)

            if (!isNew) continue
            if (forMe) {
                if (change.type == ChangeType.PRESENCE) applyPresence(change)
                onApply(change)
            }
            maybeRelay(change, forMe)
        }
        // Подтверждаем только изменения, прошедшие проверку целостности.
        if (stored.isNotEmpty()) {
            sendFrame(SyncFrame.Ack(selfDeviceId, stored))
        }
    }

    private fun maybeRelay(change: Change, forMe: Boolean) {
        if (!relayEnabled()) return
        if (forMe && change.targetUserId != null) return
        if (!change.canRelay() || !change.type.relayable) return
        db.bumpHopCount(change.changeId, change.hopCount + 1)
    }

    private fun handleAck(ack: SyncFrame.Ack) {
        // Принимаем подтверждения только от того пира, с которым сейчас сессия.
        val current = peerDeviceId
        if (current == null || ack.deviceId != current) {
            NetworkLog.log("SYNC", "Подтверждение от постороннего устройства отклонено")
            return
        }
        // Кадр с более чем 500 подтверждениями отклоняется целиком.
        if (ack.changeIds.size > SyncFrame.MAX_ACK_IDS) {
            NetworkLog.log("SYNC", "Слишком много подтверждений в одном кадре, отклонено")
            return
        }
        db.markAcked(ack.deviceId, ack.changeIds)
        sendNextBatch()
    }

    /**
     * Применяет изменение о присутствии, только если его отметка в допустимых
     * пределах и новее уже известной.
     */
    private fun applyPresence(change: Change) {
        try {
            val json = JSONObject(change.payload)
            val userId = json.optString("userId", change.userId)
            val seenAt = json.optLong("seenAt", change.timestamp)
            // Собственное присутствие не записываем
            if (userId == selfUserId) return

            val now = System.currentTimeMillis()
            // Отметка в будущем больше, чем на допустимый перекос — игнорируем.
            if (seenAt > now + CLOCK_SKEW_MS) {
                NetworkLog.log("SYNC", "Отметка присутствия из будущего отклонена")
                return
            }
            // Слишком старую отметку просто выкидываем.
            if (now - seenAt > MAX_PRESENCE_AGE_MS) return
            val prev = db.lastSeen(userId) ?: 0L
            if (seenAt > prev) {
                db.updatePresence(userId, seenAt, "relay")
            }
        } catch (e: Exception) {
            NetworkLog.log("SYNC", "Не удалось разобрать сведения о присутствии: ${e.message}")
        }
    }

    /** Сколько изменений ещё ждёт в очереди на отправку. */
    fun remainingCount(): Int = pendingQueue.size

    /**
     * Записывает собственное изменение в журнал и, если сессия с пиром открыта,
     * сразу отправляет его отдельным кадром delta.
     */
    fun recordLocal(
        type: ChangeType,
        payload: String,
        version: Long,
        maxHops: Int = Change.DEFAULT_MAX_HOPS,
        targetUserId: String? = null,
        conversationId: String? = null
    ): Change {
        val change = Change.create(
            deviceId = selfDeviceId,
            userId = selfUserId,
            type = type,
            payload = payload,
            version = version,
            targetUserId = targetUserId,
            conversationId = conversationId,
            maxHops = maxHops
        )
        db.insertChange(change, appliedLocally = true)
        if (peerDeviceId != null) {
            sendFrame(SyncFrame.Delta(changes = listOf(change), remaining = 0))
        }
        return change
    }
}
