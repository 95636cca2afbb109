/*
 * Runs a single USB CCID smart-card reader action picked by an integer code and reports the
 * outcome to a ResultChannel, with each branch ending in one success or error call. All state
 * lives in the shared CcidReader. Connect (3) finds the device, takes the bulk endpoints of its
 * first CCID interface, opens and claims it, and resets the sequence counter. Power on (4), reset
 * (5) and power off (6) then build 10-byte CCID command headers and move them over those
 * endpoints; they need a prior successful connect and answer NOT_OPEN otherwise. Disconnect clears
 * every handle so the next connect starts from nothing, while the status, listing and info queries
 * read the USB manager directly.
 */
package app.ccid

import android.hardware.usb.UsbConstants

/**
 * One USB CCID reader operation on [reader], chosen by [op]; the outcome goes to the given result.
 */
internal class CcidOperation(
  private val reader: CcidReader,
  private val op: Int
) : (ResultChannel) -> Unit {

  /**
   * The source string is not read; this constructor always selects op 3, so an instance built this
   * way connects to the reader.
   */
  constructor(reader: CcidReader, source: String) : this(reader, 3)

  override fun invoke(result: ResultChannel) {
      // Codes 0 to 6 pick a named action; any other value, including a negative one, falls to the
      // disconnect branch at the end.
      when (op) {
            0 -> {
              // isConnected — also clean up stale connections if device was unplugged
              if (reader.connection != null && reader.findDevice() == null) {
                reader.connection?.close()
                reader.connection = null
                reader.outEndpoint = null
                reader.inEndpoint = null
                reader.ccidInterface = null
              }
              result.success(reader.connection != null)
            }

            1 -> {
              // listReaders — return product names of attached CCID devices
              // Only report devices that actually have a CCID USB interface (class=11)
              val names = ArrayList<String>()
              for (device in reader.usbManager.deviceList.values) {
                // Devices whose vendor id is not in reader.vendorIds are skipped even if they
                // expose a CCID interface.
                if (device.vendorId !in reader.vendorIds) continue
                for (i in 0 until device.interfaceCount) {
                  if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_CSCID) {
                    val productName = device.productName ?: "DSC Token"
                    // Ids are printed in decimal, for example vendor 0x04E6 and product 0x5116
                    // show as [1254:20758]; the break keeps a device with several CCID interfaces
                    // from being listed twice.
                    names.add("$productName [${device.vendorId}:${device.productId}]")
                    break
                  }
                }
              }
              // When nothing matches, the empty list is still reported as success, not as an
              // error.
              result.success(names)
            }

            2 -> {
              // getDeviceInfo — USB device metadata from the standard USB descriptor fields
              val device = reader.findDevice()
              if (device != null) {
                // Dump all USB interfaces to logcat for debugging
                val ifaceLines = mutableListOf<String>()
                for (i in 0 until device.interfaceCount) {
                  val iface = device.getInterface(i)
                  // The interface class is shown in hex, so a CCID interface logs as class=0xb.
                  ifaceLines.add("id=${iface.id} class=0x${iface.interfaceClass.toString(16)} sub=${iface.interfaceSubclass} proto=${iface.interfaceProtocol} name=${iface.name ?: "?"}")
                }
                android.util.Log.i("UsbCcid", "Device interfaces: $ifaceLines")

                // Also dump ALL connected USB devices, regardless of VID
                val allDevices = mutableListOf<String>()
                for (d in reader.usbManager.deviceList.values) {
                  allDevices.add("VID=${d.vendorId.toString(16)} PID=${d.productId.toString(16)} name=${d.productName ?: "?"} ifaces=${d.interfaceCount}")
                }
                android.util.Log.i("UsbCcid", "All USB devices: $allDevices")

                val connected = reader.connection != null
                val productName = device.productName ?: "Unknown"
                val manufacturerName = device.manufacturerName ?: "Unknown"
                // Any exception while reading the serial number becomes N/A instead of failing the
                // whole call.
                val serialNumber = try {
                  device.serialNumber ?: "N/A"
                } catch (e: Exception) {
                  "N/A"
                }
                // The connected flag only tells whether a connection handle is currently held.
                result.success(mapOf(
                  "connected" to connected,
                  "productName" to productName,
                  "manufacturerName" to manufacturerName,
                  "serialNumber" to serialNumber,
                  "vendorId" to device.vendorId,
                  "productId" to device.productId,
                  "deviceClass" to device.deviceClass,
                  "interfaceCount" to device.interfaceCount,
                  "version" to device.version
                ))
              } else {
                // With no matching device the map holds only connected=false, so callers must not
                // expect the other keys.
                result.success(mapOf("connected" to false))
              }
            }

            3 -> {
              // connect — find device, check permission, claim CCID interface
              val mgr = reader.usbManager
              val device = reader.findDevice()
              if (device == null) {
                result.error("NO_DEVICE", "No CCID smart card reader found", null)
              } else if (!mgr.hasPermission(device)) {
                // Permission not yet granted; it is not requested here.
                result.error("PERMISSION_PENDING", "USB permission not yet granted (waiting for attach grant)", null)
              } else {
                // Scan all interfaces; pick the first one with CCID class=11 and take its bulk endpoints.
                for (i in 0 until device.interfaceCount) {
                  val iface = device.getInterface(i)
                  if (iface.interfaceClass != UsbConstants.USB_CLASS_CSCID) continue

                  // Found CCID interface — extract bulk endpoints
                  reader.ccidInterface = iface
                  // Only bulk endpoints are kept; if the interface has more than one bulk endpoint
                  // in a direction, the last one scanned wins.
                  for (j in 0 until iface.endpointCount) {
                    val ep = iface.getEndpoint(j)
                    if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                      if (ep.direction == UsbConstants.USB_DIR_OUT) reader.outEndpoint = ep
                      if (ep.direction == UsbConstants.USB_DIR_IN)  reader.inEndpoint = ep
                    }
                  }
                  // The scan stops after the first CCID interface even if its bulk endpoints are
                  // missing, so a later CCID interface is never tried.
                  break
                }

                // All three handles are required because the transfer operations use both
                // endpoints and the interface is claimed below.
                if (reader.ccidInterface == null || reader.outEndpoint == null || reader.inEndpoint == null) {
                  result.error("NO_CCID", "No CCID endpoints found on device", null)
                } else {
                  // A connection still open from an earlier connect is closed before it is replaced.
                  reader.connection?.close()
                  val uconn = mgr.openDevice(device)
                  // The handle is stored before the null check, so on OPEN_FAILED
                  // reader.connection is left null.
                  reader.connection = uconn
                  if (uconn == null) {
                    result.error("OPEN_FAILED", "Failed to open USB device", null)
                  } else {
                    // Passing true asks Android to detach any kernel driver bound to the
                    // interface; on failure the just-opened handle is closed and cleared so no
                    // half-open state remains.
                    if (!uconn.claimInterface(reader.ccidInterface, true)) {
                      uconn.close()
                      reader.connection = null
                      result.error("CLAIM_FAILED", "Failed to claim CCID interface", null)
                      // Returning here ends invoke, skipping the sequence reset and the success
                      // call below.
                      return
                    }
                    // Each new connection restarts the bSeq counter at 0 before sync runs.
                    reader.sequence = 0
                    reader.sync(uconn)
                    result.success(true)
                  }
                }
              }
            }

            4 -> {
              // power on — send PC_to_RDR_IccPowerOn and return the response payload (ATR).
              // bSeq is one byte and increments per command.
              val usbTimeoutMs: Int = reader.timeout
              val usbConn = reader.connection
              if (usbConn != null) {
                reader.sync(usbConn)
                // The post-increment sends the current value and advances the Int; only its low
                // byte goes on the wire, so sequence 256 is sent as 0x00.
                val seq: Int = reader.sequence++   // 1-byte bSeq; wraps 0xFF→0x00
                val cmd = ByteArray(10)
                // The remaining header bytes stay zero, which means no payload and slot 0.
                cmd[0] = 0x62.toByte()         // bMessageType = PC_to_RDR_IccPowerOn
                cmd[6] = seq.toByte()          // bSeq (1 byte)
                // Send, with up to 3 retries on a negative return; clear the OUT halt before each re-send.
                var sent = usbConn.bulkTransfer(reader.outEndpoint, cmd, cmd.size, usbTimeoutMs)
                if (sent < 0) {
                  // The break check cannot fire on the first pass because sent is negative on
                  // entry; it stops further retries once a re-send succeeds.
                  for (attempt in 1..3) {
                    if (sent >= 0) break
                    android.util.Log.i("UsbCcid", "SEND_FAIL — clear-OUT-halt + re-send attempt $attempt")
                    // The control request is the standard USB CLEAR_FEATURE(ENDPOINT_HALT):
                    // request type 0x02 targets an endpoint, request 1 is CLEAR_FEATURE, value 0
                    // is the halt feature and the index is the endpoint address; exceptions from
                    // it are ignored.
                    reader.outEndpoint?.let { ep ->
                      try { usbConn.controlTransfer(0x02, 0x01, 0, ep.address, null, 0, 800) } catch (_: Exception) {}
                    }
                    // Waits 60 ms between the halt clear and the re-send.
                    try { Thread.sleep(60) } catch (_: Exception) {}
                    sent = usbConn.bulkTransfer(reader.outEndpoint, cmd, cmd.size, usbTimeoutMs)
                  }
                  if (sent < 0) {
                    result.error("SEND_FAIL", "USB bulk send failed", null)
                    return
                  }
                }
                // Read the response; read again while the reader asks for a time extension
                // (bmCommandStatus 2), up to 10 reads in all.
                val maxResponseBytes = reader.maxPacket
                // The buffer is sized from reader.maxPacket, so a response that declares more data
                // than fits fails the length check below.
                val buf = ByteArray(maxResponseBytes)
                var retries = 0
                val resp: ByteArray? = run {
                  var rx = 0
                  do {
                    // The counter is bumped before each read, so at most 10 reads happen before
                    // giving up with null.
                    if (++retries > 10) return@run null
                    rx = usbConn.bulkTransfer(reader.inEndpoint, buf, buf.size, usbTimeoutMs)
                    // Anything shorter than the 10-byte CCID header, including a negative error
                    // return, aborts as a receive failure.
                    if (rx < 10) return@run null
                  } while ((buf[7].toInt() shr 6) and 0x03 == 2)
                  // dwLength is taken from its low two bytes, little-endian: buf[1]=0x14 and
                  // buf[2]=0x00 give 20.
                  val dataLen = (buf[1].toInt() and 0xFF) or ((buf[2].toInt() and 0xFF) shl 8)
                  // A length larger than what arrived fails the call; with 20 declared bytes, rx
                  // must be at least 30.
                  if (dataLen > rx - 10) return@run null
                  // The ATR is the bytes after the header, in that example indexes 10 to 29.
                  buf.sliceArray(10 until dataLen + 10)
                }
                if (resp == null) {
                  result.error("RECV_FAIL", "USB bulk receive failed", null)
                }
                else {
                  result.success(resp)
                }
              } else {
                result.error("NOT_OPEN", "Device not open", null)
              }
            }

            5 -> {
              // reset — clear endpoint halts, power off, power on, receive ATR.
              val resetTimeoutMs: Int = reader.timeout
              val usbConn = reader.connection
              if (usbConn == null) {
                result.error("NOT_OPEN", "Device not open", null)
              } else {
                // Clear halt on both endpoints
                try {
                  // Halt clears on both endpoints come first and any exception is swallowed, so
                  // the reset goes on even if they fail.
                  reader.inEndpoint?.let { ep ->
                    usbConn.controlTransfer(0x02, 0x01, 0, ep.address, null, 0, 800)
                  }
                  reader.outEndpoint?.let { ep ->
                    usbConn.controlTransfer(0x02, 0x01, 0, ep.address, null, 0, 800)
                  }
                } catch (_: Exception) {}
                // Send PowerOff (0x63) and drain its response
                try {
                  // Power-off uses its own bSeq and fixed 2000 ms timeouts; its reply is read into
                  // a 64-byte buffer and discarded, and errors are ignored.
                  val seq = reader.sequence++
                  val powerOff = ByteArray(10)
                  powerOff[0] = 0x63.toByte()
                  powerOff[6] = seq.toByte()
                  usbConn.bulkTransfer(reader.outEndpoint, powerOff, powerOff.size, 2000)
                  val drain = ByteArray(64)
                  usbConn.bulkTransfer(reader.inEndpoint, drain, drain.size, 2000)
                } catch (_: Exception) {}
                try { Thread.sleep(60) } catch (_: Exception) {}
                // Send PowerOn (0x62)
                val seq = reader.sequence++
                val cmd = ByteArray(10)
                cmd[0] = 0x62.toByte()
                cmd[6] = seq.toByte()
                // Unlike op 4, a failed send is not retried here.
                val sent = usbConn.bulkTransfer(reader.outEndpoint, cmd, cmd.size, resetTimeoutMs)
                if (sent < 0) {
                  result.error("RESET_FAIL", "USB bulk send failed on reset", null)
                } else {
                  val maxResponseBytes = reader.maxPacket
                  val tmpBuf = ByteArray(maxResponseBytes)
                  // The response is read once, with no loop for time-extension replies.
                  val rxLen = usbConn.bulkTransfer(reader.inEndpoint, tmpBuf, tmpBuf.size, resetTimeoutMs)
                  // dataLen is only decoded when a full header arrived; otherwise it is 0 and the
                  // next check reports failure.
                  val dataLen = if (rxLen < 10) 0 else (tmpBuf[1].toInt() and 0xFF) or ((tmpBuf[2].toInt() and 0xFF) shl 8)
                  if (rxLen < 10 || dataLen > rxLen - 10) {
                    result.error("RESET_FAIL", "USB bulk receive failed on reset", null)
                  } else {
                    val resp = tmpBuf.sliceArray(10 until dataLen + 10)
                    // The ATR is logged as uppercase hex pairs.
                    android.util.Log.i("UsbCcid", "reset() OK — ATR=${resp.joinToString("") { "%02X".format(it) }}")
                    result.success(resp)
                  }
                }
              }
            }

            6 -> {
              // power off — send PC_to_RDR_IccPowerOff and drain the response
              val usbConn = reader.connection
              if (usbConn == null) {
                result.error("NOT_OPEN", "Device not open", null)
              } else {
                val seq = reader.sequence++
                val powerOff = ByteArray(10)
                powerOff[0] = 0x63.toByte()
                powerOff[6] = seq.toByte()
                // The results of both transfers are ignored and success is always reported, even
                // if the reader never answers.
                usbConn.bulkTransfer(reader.outEndpoint, powerOff, powerOff.size, 5000)
                val drain = ByteArray(64)
                usbConn.bulkTransfer(reader.inEndpoint, drain, drain.size, 2000)
                result.success(true)
              }
            }

            else -> {
              // disconnect — release interface and close, set all to null for clean reconnect
              reader.connection?.releaseInterface(reader.ccidInterface)
              // The interface is released before the handle is closed; with no connection both
              // calls are skipped and the fields are still cleared, so disconnect always succeeds.
              reader.connection?.close()
              reader.connection = null
              reader.outEndpoint = null
              reader.inEndpoint = null
              reader.ccidInterface = null
              result.success(true)
            }
          }
  }
}
