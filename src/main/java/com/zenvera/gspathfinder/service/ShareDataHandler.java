/*
 * Decodes one shared-dog packet received over Bluetooth and merges it into the TrackingController
 * reached through the GATT callback's service. run unpacks a status byte, a 16-bit dog id, a
 * packed channel/slot byte and a zero-padded name. It then picks a color from the dog's stored
 * record or from the controller's pool of free color ids, and builds a DogMarkerTracker whose
 * marker mode follows the tile code. If the target slot in deviceStates is taken, the occupant is
 * either rewritten in place or reported through a SLOT_DUPLICATE broadcast; otherwise the dog is
 * added or moved, and the database and adapters are updated. Every path that sends SHARE_COMPLETE
 * also clears the controller's lastIndex and previousDevice.
 */
package com.zenvera.gspathfinder.service;

import app.dialog.AppUtils;
import app.map2.SlotLookup;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.model.TrackPoint;

import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.zenvera.gspathfinder.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Each instance carries one packet; run does all the work and changes only controller and database
 * state reached through gattCallback.
 */
public class ShareDataHandler implements Runnable  {

	/**
	 * Gives run its path to the service, whose btListener must be a TrackingController for the
	 * cast in run to succeed.
	 */
	public final GattCallback gattCallback;
	/**
	 * Expected layout: status byte, big-endian dog id in bytes 1-2, channel and slot packed into
	 * byte 3, zero-padded name from byte 4, and two final bytes that run never reads.
	 */
	public final byte[] data;

	public ShareDataHandler(GattCallback gattCallback, byte[] data) {
		this.gattCallback = gattCallback;
		this.data = data;
	}

	@Override
	public void run() {
		// Without a listener there is no controller to update, so the packet is dropped.
		if(gattCallback.service.btListener != null){

			byte[] jdata = data;
			// Fewer than four bytes cannot hold the status, id and channel/slot header.
			if (jdata == null || jdata.length < 4) {
				return;
			}
			TrackingController m = (TrackingController) gattCallback.service.btListener;

			String hexStatus = Integer.toHexString((jdata[0] & 0xFF));
			ArrayList<Byte> shareName =  new ArrayList<Byte>();
			// Example: bytes 0x01 0x2C give 1*256 + 44 = 300; masking with 0xFF keeps bytes above
			// 0x7F from sign-extending to negative values.
			int dogId = (int)((byte)jdata[1] & 0xFF) * 256 + ((byte)jdata[2] & 0xFF);
			int deviceColor = 0;
			int priority = 0;
			int stimuLevel = 0;

			// Id 0x8000 only shows a notice; nothing in the controller changes.
			if(dogId == 32768) {  //0x8000
				Toast.makeText(m.context, R.string.master_hunter_share, Toast.LENGTH_LONG).show();
			}else{
				// Set to the incoming id before the slot check below, so lastIndex is zero there
				// only when dogId itself is zero, and tmp.dogId == m.lastIndex means the slot
				// already holds this dog.
				m.lastIndex = dogId;
				// The top three bits give a channel of 0 to 7 and the low five bits a slot of 0 to
				// 31; for example, 0x43 gives channel 2 and slot 3.
				int dogChannel = ((byte)jdata[3] & 0xFF) >> 5;
				int typeIndex = ((byte)jdata[3] & 0xFF) & 0x1F;

				// Stops before the last two bytes, so a packet of six bytes or fewer yields an
				// empty name.
				for(int i = 4; i < jdata.length - 2; i++){
					byte j = jdata[i];
					shareName.add(j);
				}

				// strip trailing zero padding from the name
				try {
					// Each pass removes the last byte while it is zero; an empty or all-zero name
					// ends the loop with an IndexOutOfBoundsException from get(-1), which the
					// catch absorbs, leaving the name empty.
					while(shareName.get(shareName.size() - 1) == 0){
						int t = shareName.lastIndexOf((byte) 0);
						if(t >= 0){
							shareName.remove(t);
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				String ShareName;

				for(Byte element : shareName){
					try {
						dos.write(element);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Decoded with the platform default charset.
				ShareName = new String( bos.toByteArray());

				Cursor hunterRecords = m.locationService.getDogCursor(dogId);

				// With no stored record, the first free color id is taken (after refilling the
				// pool if it is empty), along with priority 0 and stimuLevel 30.
				if(hunterRecords.getCount()==0){

					if (m.deviceIds.size() == 0 || m.deviceIds == null) {
						TrackingController.fillIds(m.deviceIds);
						deviceColor = m.deviceIds.get(0);
						m.deviceIds.remove(0);
					} else {
						deviceColor = m.deviceIds.get(0);
						m.deviceIds.remove(0);
					}

					priority = 0;
					stimuLevel = 30;
				}else if(hunterRecords.getCount()>0){
					hunterRecords.moveToFirst();
					// colorCode is read as a double and truncated to an int index into
					// deviceColors.
					deviceColor = (int)hunterRecords.getDouble(hunterRecords.getColumnIndex("colorCode"));
					priority = hunterRecords.getInt(hunterRecords.getColumnIndex("priority"));
					stimuLevel = hunterRecords.getInt(hunterRecords.getColumnIndex("stimulevel"));

					// If the stored color is already enabled and this dog is not yet in devices,
					// the first disabled color is chosen instead and written to both tables; if
					// every color is enabled, the stored one is kept.
					if(TrackingController.deviceColors.get(deviceColor).enabled && !m.devices.keySet().contains(dogId)){
						for(int i = 0 ; i < TrackingController.deviceColors.size(); i++){
							if(TrackingController.deviceColors.get(i).enabled){
								continue;
							}else{
								deviceColor = i;
								break;
							}
						}
						try {
							m.locationService.updateNameAndColor(dogId, ShareName, deviceColor);
							m.locationService.updateHuntingNameAndColor(dogId, ShareName, deviceColor);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}else{
						// Otherwise the stored color is claimed by removing it from the free pool,
						// if it is present there.
						if (m.deviceIds.size() == 0 || m.deviceIds == null) {
							TrackingController.fillIds(m.deviceIds);
						}
						if(m.deviceIds.contains(deviceColor)) {
							int e = m.deviceIds.indexOf(deviceColor);
							m.deviceIds.remove(e);
						}
					}
				}else{
					deviceColor = 1;
					priority = 0;
					stimuLevel = 30;
				}



				// A nonzero priority sets the sort flags of all three adapters.
				if(priority != 0){
					m.doglistAdapter.reverseOrder = true;
					m.ecollarAdapter.sortAscending = true;
					m.statusAdapter.sortAscending = true;
				}
				// The tile code picks the marker mode passed to the tracker: 1 gives 2, 3 or 4
				// give 4, 5 gives 6, 9 gives 10, 11 or 12 give 12, and anything else gives 8.
				int resultCode = AppUtils.getTileCode(false,dogId,false);
				// A dog already in devices keeps its current location; a new one starts with null.
				TrackPoint loc = m.devices.get(dogId) != null ? m.devices.get(dogId).currentLocation : null;

				switch(resultCode) {
					case 1:
						m.previousDevice = new DogMarkerTracker(m.context, m, loc, 2, dogId, ShareName, deviceColor, dogChannel, typeIndex, priority, stimuLevel);
						break;

					case 3:
					case 4:
						m.previousDevice = new DogMarkerTracker(m.context, m, loc, 4,  dogId, ShareName, deviceColor, dogChannel, typeIndex, priority, stimuLevel);
						break;

					case 5:
						m.previousDevice = new DogMarkerTracker(m.context, m, loc, 6,  dogId, ShareName, deviceColor, dogChannel, typeIndex, priority, stimuLevel);
						break;

					case 9:
						m.previousDevice = new DogMarkerTracker(m.context, m, loc, 10,  dogId, ShareName, deviceColor, dogChannel, typeIndex, priority, stimuLevel);
						break;

					case 11:
					case 12:
						m.previousDevice = new DogMarkerTracker(m.context, m, loc, 12,  dogId, ShareName, deviceColor, dogChannel, typeIndex, priority, stimuLevel);
						break;

					default:
						m.previousDevice = new DogMarkerTracker(m.context, m, loc, 8,  dogId, ShareName, deviceColor, dogChannel, typeIndex, priority, stimuLevel);
				}


				// A null or zero entry in deviceStates means slot typeIndex is free.
				if(m.deviceStates.get(typeIndex) != null && m.deviceStates.get(typeIndex) != 0) {
					// the slot is already occupied
					DogMarkerTracker tmp = (DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices);
					// The occupant's name, id, channel and slot are saved on the controller so the
					// SLOT_DUPLICATE broadcast can report them.
					m.currentName = tmp.label;
					m.sessionCount = tmp.dogId;
					// On the tracker, typeIndex holds the channel and trackingType holds the slot,
					// as the writes below and the deviceStates update further down show.
					m.sortOrder = tmp.typeIndex;
					m.mode = tmp.trackingType;

					tmp.isMasterFlag = false;

					// Tile code 1 has one extra case: an occupant in marker mode 1 triggers a
					// doglist re-read instead of a duplicate report.
					if (resultCode == 1) {
						// When the slot already holds this same dog (or the id is zero), the
						// occupant is overwritten in place instead of a second tracker being
						// added.
						if (m.lastIndex == 0 || tmp.dogId == m.lastIndex) {
							Intent sdi = new Intent("com.zenvera.btle.action.SHARE_COMPLETE");
							sdi.putExtra("name", ShareName);
							sdi.putExtra("dogId", dogId);
							sdi.putExtra("channel", dogChannel);
							sdi.putExtra("slot", typeIndex);
							sdi.putExtra("code", Integer.valueOf(hexStatus));
							m.context.sendBroadcast(sdi);

							((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).label = ShareName;
							((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).dogId = dogId;
							((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).typeIndex = dogChannel;
							((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).trackingType = typeIndex;

							// Inside this branch resultCode is 1, so only the first case runs and
							// the occupant's markerMode becomes 2.
							switch(resultCode) {
								case 1:
									((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 2;
									break;
								case 3:
									((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 4;
									break;

								case 5:
									((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 6;
									break;

								case 9:
									((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 10;
									break;

								case 11:
									((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 12;
									break;


								default:
									((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 8;
							}

							// An existing record takes the shared name.
							if (hunterRecords.getCount() > 0) {
								try {
								m.locationService.updateName(dogId, ShareName);
								m.locationService.updateHuntingName(dogId, ShareName);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// The occupant now carries the shared data, so the tracker built above
							// is dropped.
							m.lastIndex = 0;
							m.previousDevice = null;

						} else if (tmp.markerMode == 1) {
							// Mode 1 is the mode the duplicate report below flags as "me"; for
							// that occupant the doglist characteristic is re-read instead.
							Intent masterReset = new Intent("com.zenvera.btle.action.READ_DOGLIST_CHAR");
							m.context.sendBroadcast(masterReset);
							m.lastIndex = 0;
						} else {
							// A different dog holds the slot, so the broadcast carries both the
							// incoming name and channel and the occupant's name, id and channel.
							Intent sdi = new Intent("com.zenvera.btle.action.SLOT_DUPLICATE");
							sdi.putExtra("shareName", m.previousDevice.label);
							sdi.putExtra("name", m.currentName);
							sdi.putExtra("dogId", m.sessionCount);
							sdi.putExtra("channel", dogChannel);
							sdi.putExtra("originDogChannel", m.sortOrder);
							sdi.putExtra("slot", typeIndex);
							sdi.putExtra("rate", tmp.currentLocation.priority);
							// Every even mode from 2 to 12, the set the share path assigns, is
							// reported as shared; mode 1 is reported as "me", and any other mode
							// as neither.
							switch(tmp.markerMode) {
								case 2: case 4: case 6: case 8: case 10: case 12:
									sdi.putExtra("shared", true);
									sdi.putExtra("me", false);
									break;
								case 1:
									sdi.putExtra("me", true);
									sdi.putExtra("shared", false);
									break;
								default:
									sdi.putExtra("shared", false);
									sdi.putExtra("me", false);
							}
							m.context.sendBroadcast(sdi);
							m.lastIndex = 0;
						}

					} else {
						// Same in-place overwrite as above for tile codes other than 1, but
						// without the mode-1 re-read check.
						if(m.lastIndex == 0 || tmp.dogId == m.lastIndex) {
							Intent sdi = new Intent("com.zenvera.btle.action.SHARE_COMPLETE");
							sdi.putExtra("name", ShareName);
							sdi.putExtra("dogId", dogId);
							sdi.putExtra("channel", dogChannel);
							sdi.putExtra("slot", typeIndex );
							sdi.putExtra("code", Integer.valueOf(hexStatus));
							m.context.sendBroadcast(sdi);

							((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).label = ShareName;
							((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).dogId = dogId;
							((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).typeIndex = dogChannel;
							((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).trackingType = typeIndex;


							switch(resultCode) {
								case 3:
									((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 4;
									break;
								case 5:
									((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 6;
									break;
								case 9:
									((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 10;
									break;
								case 11:
									((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 12;
									break;
								default:
									((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 8;
							}


							if(hunterRecords.getCount() > 0) {
								try {
								m.locationService.updateName(dogId, ShareName);
								m.locationService.updateHuntingName(dogId, ShareName);
								} catch (Exception e) {
								e.printStackTrace();
								}
							}

							m.lastIndex = 0;
							m.previousDevice = null;
						} else {
							Intent sdi = new Intent("com.zenvera.btle.action.SLOT_DUPLICATE");
							sdi.putExtra("shareName", m.previousDevice.label);
							sdi.putExtra("name", m.currentName);
							sdi.putExtra("dogId", m.sessionCount);
							sdi.putExtra("channel", dogChannel);
							sdi.putExtra("originDogChannel", m.sortOrder);
							sdi.putExtra("rate", tmp.currentLocation.priority);
							sdi.putExtra("slot", typeIndex);
							switch(tmp.markerMode) {
								case 2: case 4: case 6: case 8: case 10: case 12:
									sdi.putExtra("shared", true);
									sdi.putExtra("me", false);
									break;
								case 1:
									sdi.putExtra("me", true);
									sdi.putExtra("shared", false);
									break;
								default:
									sdi.putExtra("shared", false);
									sdi.putExtra("me", false);
							}
							m.context.sendBroadcast(sdi);
							m.lastIndex = 0;
						}
					}
					// Only the occupied-slot path closes the cursor here; the free-slot paths
					// close it themselves.
					hunterRecords.close();
				} else{
					// The slot is free and the dog is not yet tracked, so its database record is
					// created or refreshed before the new tracker is registered.
					if (m.devices.keySet().contains(dogId) == false) {

						if(hunterRecords.getCount()==0){
							String postDate = AppUtils.getCurrentDateTime();
							// Pushing deviceColor onto the front of the pool and then taking index
							// 0 again leaves both the color and the pool as they were.
							m.deviceIds.add(0, deviceColor);
							if (m.deviceIds.size() == 0 || m.deviceIds == null) {
								TrackingController.fillIds(m.deviceIds);
								deviceColor = m.deviceIds.get(0);
								m.deviceIds.remove(0);
							} else {
								deviceColor = m.deviceIds.get(0);
								m.deviceIds.remove(0);
							}
							m.locationService.insertDog(dogId, ShareName, deviceColor, postDate);
						}else {
//update hunter database
							hunterRecords.close();
							// The fresh query returns any color written by updateNameAndColor
							// earlier in this run.
							hunterRecords = m.locationService.getDogCursor(dogId);

							if(hunterRecords.getCount() > 0) {
								hunterRecords.moveToFirst();
								deviceColor = (int)hunterRecords.getDouble(hunterRecords.getColumnIndex("colorCode"));
								priority = hunterRecords.getInt(hunterRecords.getColumnIndex("priority"));
								stimuLevel = hunterRecords.getInt(hunterRecords.getColumnIndex("stimulevel"));

								if (m.deviceIds.size() == 0 || m.deviceIds == null) {
									TrackingController.fillIds(m.deviceIds);
								}
								if(m.deviceIds.contains(deviceColor)) {
									int e = m.deviceIds.indexOf(deviceColor);
									m.deviceIds.remove(e);
								}
								try {
									m.locationService.updateNameAndColor(dogId, ShareName, deviceColor);
									m.locationService.updateHuntingNameAndColor(dogId, ShareName, deviceColor);

								} catch (Exception e) {
									e.printStackTrace();
								}
								// Enabling the color marks it as taken, and the new tracker
								// receives it as both its index and its marker type.
								TrackingController.deviceColors.get(deviceColor).enabled = true;
								m.previousDevice.deviceIndex = deviceColor;
								m.previousDevice.refreshMarkerView();

								m.previousDevice.markerType = TrackingController.deviceColors.get(deviceColor);

							}
						}
						if(priority != 0){
							m.doglistAdapter.reverseOrder = true;
							m.ecollarAdapter.sortAscending = true;
							m.statusAdapter.sortAscending = true;
						}



						hunterRecords.close();

						//latest HUNTING record id

						Cursor hunterID = m.locationService.database.rawQuery("select max(idx) from HUNTING", null);
						hunterID.moveToFirst();
						int lastID = hunterID.getInt(0);
						hunterID.close();

						m.devices.put(dogId, m.previousDevice);

						//insert HUNTING_DOG db
						Cursor hunter = m.locationService.database.rawQuery("SELECT dogId, dogName, dogType, colorCode, gpsCount, avgSpeed, topSpeed, totalDistance FROM HUNTING_DOG WHERE hid = "
								+ lastID + " AND dogId = " + m.previousDevice.dogId + ";", null);

						// A row is inserted only when none exists for this hunt and dog, with its
						// counters and stats starting at zero.
						if(hunter.getCount() == 0 ) {
							m.locationService.insertHuntingDog(lastID, m.previousDevice.dogId, m.previousDevice.label,
									m.previousDevice.markerMode, deviceColor, 0, 0d,0d, 0d);
						}

						TrackingController.deviceColors.get(deviceColor).enabled = true;


						m.doglistAdapter.refreshItems(m.devices);
						hunter.close();

					}
					else {
						// The dog is already tracked, so it moves from its old slot to typeIndex
						// before its fields are overwritten.
						int current = m.devices.get(dogId).trackingType;
						m.deviceStates.remove(current);
						m.deviceStates.put(typeIndex, dogId);

						m.devices.get(dogId).label = ShareName;
						m.devices.get(dogId).dogId = dogId;
						m.devices.get(dogId).typeIndex = dogChannel;
						m.devices.get(dogId).trackingType = typeIndex;


						// typeIndex now maps to this dog's id in deviceStates, and that map is
						// what the lookup below is given.
						switch(resultCode) {
							case 1:
								((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 2;
								break;
							case 3:
							case 4:
								((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 4;
								break;
							case 5:
								((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 6;
								break;
							case 9:
								((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 10;
								break;
							case 11:
							case 12:
								((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 12;
								break;
							default:
								((DogMarkerTracker) SlotLookup.findBySlot(typeIndex, m.deviceStates, m.devices)).markerMode = 8;
						}
						hunterRecords.close();
					}


					// Both free-slot paths refresh all adapters and broadcast a list update with
					// dogId -1 before reporting the share complete.
					m.doglistAdapter.refreshItems(m.devices);
					m.ecollarAdapter.resortIfNeeded();
					m.statusAdapter.setDogs(m.devices);
					m.statusAdapter.refresh();

					Intent dlu = new Intent("com.zenvera.btle.action.UPDATE_DOG_LIST");
					dlu.putExtra("dogId", -1);
					m.context.sendBroadcast(dlu);

					Intent sdi = new Intent("com.zenvera.btle.action.SHARE_COMPLETE");
					sdi.putExtra("name", ShareName);
					sdi.putExtra("dogId", dogId);
					sdi.putExtra("channel", dogChannel);
					sdi.putExtra("slot", typeIndex );
					sdi.putExtra("code", Integer.valueOf(hexStatus));
					m.context.sendBroadcast(sdi);
//				clear last index
					m.lastIndex = 0;
					// Clearing previousDevice ends the share; the tracker remains only if it was
					// put into devices above.
					m.previousDevice = null;

				}

			}
		}

	}
}
