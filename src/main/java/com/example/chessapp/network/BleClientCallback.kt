/*
 * Runs the client side of a BLE link through its GATT callbacks: on connect it asks for a larger
 * MTU, then discovers services, subscribes to notifications via the CCCD descriptor and marks the
 * transport ready. Notified bytes go to the transport's inbound buffer. The handlers for
 * connection, MTU, service and descriptor events first compare this callback's generation with the
 * transport's current one, so events from a replaced connection are dropped. It shares mtuSettled,
 * chunkSize, writeCharacteristic, lastError and the connection state with BleTransport.
 */
package com.example.chessapp.network

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BleClientCallback(
    private val generation: Int,
    private val transport: BleTransport,
) : BluetoothGattCallback() {

    /**
     * True only while the transport still counts this callback's connection generation as the
     * latest.
     */
    private fun isCurrent() = generation == transport.connectionGeneration

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Коллбэк от устаревшего соединения — соединение уже заменено/закрыто.
        if (!isCurrent()) {
            // Errors from closing the stale connection are swallowed, since nothing uses it any
            // more.
            try { gatt.close() } catch (_: Exception) {}
            return
        }
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // Cleared so that whichever comes first, onMtuChanged or the timer below, starts
                // service discovery and the other skips it.
                transport.mtuSettled = false
                // Запросим большой MTU до обнаружения сервисов.
                gatt.requestMtu(512)
                // Страховка: если onMtuChanged так и не придёт за 2 с,
                // всё равно переходим к обнаружению сервисов.
                transport.scope.launch {
                    delay(2000)
                    // Re-checks the generation because the connection may have been replaced
                    // during the two-second wait.
                    if (generation == transport.connectionGeneration && !transport.mtuSettled) {
                        transport.mtuSettled = true
                        try { gatt.discoverServices() } catch (_: SecurityException) {}
                    }
                }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                transport._connectionState.value = ConnectionState.DISCONNECTED
            }
        }
    }

    // Первый ответ по MTU задаёт размер чанка и запускает обнаружение сервисов.
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (!isCurrent() || transport.mtuSettled) return
        transport.mtuSettled = true
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The ATT header takes 3 bytes, so an MTU of 512 gives 509-byte chunks, and any MTU
            // below 21 is raised to 18; on failure chunkSize keeps its previous value.
            transport.chunkSize = (mtu - 3).coerceAtLeast(18)
        }
        // Discovery runs even after a failed MTU request.
        gatt.discoverServices()
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (!isCurrent()) return
        val service = gatt.getService(BleTransport.SERVICE_UUID) ?: run {
            // Нет нашего сервиса — устройство не является игроком этого приложения.
            transport.lastError = "Соперник не отвечает как игрок этого приложения"
            NetworkLog.reason("BLE", DisconnectReason.SERVICE_NOT_FOUND)
            transport._connectionState.value = ConnectionState.FAILED
            return
        }
        // May be null if the service lacks the write characteristic.
        transport.writeCharacteristic = service.getCharacteristic(BleTransport.CHAR_WRITE_UUID)
        val notifyChar = service.getCharacteristic(BleTransport.CHAR_NOTIFY_UUID)
        if (notifyChar != null) {
            gatt.setCharacteristicNotification(notifyChar, true)
            val cccd = notifyChar.getDescriptor(BleTransport.CCCD_UUID)
            if (cccd != null) {
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(cccd)
            }
        }
        // Нет CCCD-дескриптора — подписываться не на что, не ждём.
        if (notifyChar?.getDescriptor(BleTransport.CCCD_UUID) == null) {
            transport.markReady()
        }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // Only the CCCD write started in onServicesDiscovered matters here.
        if (!isCurrent() || descriptor.uuid != BleTransport.CCCD_UUID) return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Канал полностью готов только теперь.
            transport.markReady()
        } else {
            // Подписка не удалась — сообщаем об ошибке.
            transport.lastError = "Не удалось включить приём данных по Bluetooth (код $status)"
            NetworkLog.reason("BLE", DisconnectReason.SUBSCRIBE_FAILED, "код $status")
            transport._connectionState.value = ConnectionState.FAILED
        }
    }

    // Android 13+
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        // Only notifications from the notify characteristic reach the inbound buffer.
        if (characteristic.uuid == BleTransport.CHAR_NOTIFY_UUID) transport.appendInbound(value)
    }

    @Deprecated("Используется только до Android 13; выше вызывается перегрузка с value")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Skipped on Android 13 and later so bytes arrive only through the overload that receives
        // value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // A null value returns without appending anything.
            if (characteristic.uuid == BleTransport.CHAR_NOTIFY_UUID) transport.appendInbound(characteristic.value ?: return)
        }
    }
}
