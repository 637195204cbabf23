/*
 * Reads the area code and cell id of the serving cell from TelephonyManager, mapping each radio
 * technology's identity fields onto the same SCell pair.
 */
package com.telmerex.globalLibrary.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * 基站信息
 */
public final class LocationUtil {
	/** 基站：位置区码和小区号，取不到时为0 */
	public static class SCell {
		public int LAC;
		public int CID;
	}

	private LocationUtil() {
	}

	/**
	 * 当前注册的基站（需要定位权限）
	 */
	public static SCell getCellInfo(Context context) {
		SCell cell = new SCell();
		// Without fine location permission, the empty cell (both values 0) is returned instead of
		// throwing.
		if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return cell;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// When no cell list is available, the zero cell is returned.
		List<CellInfo> infos = tm.getAllCellInfo();
		if (infos != null) {
			for (CellInfo info : infos) {
				// Neighbouring cells are listed too; only the registered one describes the current
				// connection.
				if (!info.isRegistered()) {
					continue;
				}
				if (info instanceof CellInfoGsm) {
					CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
					cell.LAC = id.getLac();
					cell.CID = id.getCid();
				} else if (info instanceof CellInfoWcdma) {
					CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
					cell.LAC = id.getLac();
					cell.CID = id.getCid();
				} else if (info instanceof CellInfoLte) {
					CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
					// LTE has no LAC, so its tracking area code fills that slot; CDMA likewise
					// uses the network id and base station id.
					cell.LAC = id.getTac();
					cell.CID = id.getCi();
				} else if (info instanceof CellInfoCdma) {
					CellIdentityCdma id = ((CellInfoCdma) info).getCellIdentity();
					cell.LAC = id.getNetworkId();
					cell.CID = id.getBasestationId();
				}
				// Stops at the first registered cell even if its type matched no branch, which
				// leaves both values 0.
				break;
			}
		}
		return cell;
	}
}
