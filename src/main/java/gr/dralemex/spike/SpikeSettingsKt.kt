@file:JvmName("SpikeSettingsKt")

package gr.dralemex.spike

import android.os.ParcelUuid

/** Fixed service UUID. */
val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("7b1c5e2a-93d4-4f6a-b8e1-2c0d9a4f5e71")
