/*
 * Binds a sorted list of DogMarkerTracker entries into list rows, choosing the profile shape,
 * distance text, battery icon and status icon from each entry's markerMode and live location
 * fields. The constructor, updateData and refreshItems each rebuild items by sorting an incoming
 * LinkedHashMap with RouteEntryComparator. checkedStates is a parallel list of flags indexed by
 * row position, and it is only ever padded, never trimmed. Three public flags steer binding:
 * selectionMode swaps the more button for a checkbox and makes taps single-select, editMode wires
 * drag handles to the host's startDragging, and notifyChanges decides whether rebuilds redraw the
 * list. User actions leave the adapter as broadcast Intents that a receiver elsewhere handles,
 * rather than as direct callbacks.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.DogListActivity;
import com.zenvera.gspathfinder.service.BTConnectionService;

import app.dialog.AppUtils;
import app.dialog.RouteEntryComparator;
import app.drag.DogListHost;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Row positions are plain indexes into items, and getItemType returns 0 for every position, so all
 * rows share one holder layout.
 */
public class DogListAdapter extends HeaderRecyclerAdapter implements ViewTypeProvider {
    /**
     * When false, updateData and refreshItems swap in the new sorted list without calling
     * notifyDataSetChanged, so the visible rows are not redrawn by that call.
     */
    public boolean notifyChanges = false;
    /**
     * Passed to RouteEntryComparator in sortItems. A change only takes effect at the next rebuild,
     * and it is still false during the constructor's first sort.
     */
    public boolean reverseOrder = false;

    /**
     * In edit mode, only the row whose position equals this value shows the menu icon; the default
     * of -1 matches no row, so every row hides it.
     */
    public int selectedPosition = -1;

    /**
     * Host whose startDragging is called from the edit-mode touch listeners. It starts null, so it
     * has to be assigned before any row is touched in edit mode.
     */
    public DogListHost activity = null;

    /**
     * State sets for the ColorStateList built in the constructor; each entry pairs by index with
     * the colour at the same index in colors.
     */
    public int[][] states = new int[][]{
            new int[]{android.R.attr.state_enabled}, // enabled
            new int[]{-android.R.attr.state_enabled}, // disabled
            new int[]{-android.R.attr.state_checked} // unchecked
    };

    // 각 상태별 색상
    public int[] colors = new int[]{
            0xAA888888, // enabled color
            0xAA888888, // disabled color
            0xAA888888 // unchecked color
    };

    /**
     * Used to inflate rows, convert dp to pixels and send every broadcast this adapter emits.
     */
    public Context context;

    /**
     * Sorted snapshot that each rebuild replaces as a whole. Bound positions, findPosition results
     * and checkedStates indexes all refer to this list's order.
     */
    public ArrayList<DogMarkerTracker> items;
    /**
     * Its devices map is what a selection tap re-sorts into items, and its selectedDevice is
     * compared by dogId in the tap handler.
     */
    public TrackingController dogData;
    public LayoutInflater inflater;

    public boolean selectionMode;
    public boolean editMode;
    /**
     * One selection flag per row position. It starts with one false per group and is padded with
     * false when the group count grows, but it is never shortened, so its size can be larger than
     * the item count.
     */
    public List<Boolean> checkedStates;
    /**
     * The same layout resource is inflated for every holder in onCreateItem.
     */
    public int layoutRes;

    /**
     * Builds the first sorted rows from groups and one unchecked flag per group, with both
     * selection and edit mode off. The raw LinkedHashMap goes to sortItems unchecked, so its
     * entries must really be Integer to DogMarkerTracker.
     */
    public DogListAdapter(Context context, TrackingController dogData, int layoutRes, LinkedHashMap groups) {

        this.context = context;
        this.dogData = dogData;
        // The inflater is fetched once and reused for every row created later.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items = this.sortItems(groups);

        selectionMode = false;
        editMode = false;

        new ColorStateList(states, colors);
        int drawableSize = AppUtils.dpToPx(context, 15);
        int boldBorderSize = AppUtils.dpToPx(context, 15);
        int thinBorderSize = AppUtils.dpToPx(context, 3);
        int polygonSize = AppUtils.dpToPx(context, 11);
        int rectWidth = AppUtils.dpToPx(context, 17);
        int rectHeight = AppUtils.dpToPx(context, 18);

        // Sized from groups.size(), which equals items.size() because sortItems copies every map
        // entry into items.
        checkedStates = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            checkedStates.add(false);
        }

        this.layoutRes = layoutRes;
    }


    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindItem(ItemViewHolder holder, final int position) {
        final DogMarkerTracker track = items.get(position);

        // The checkbox is made non-clickable and non-focusable, so taps fall through to the
        // container listener and the box only mirrors checkedStates.
        holder.shareBox.setClickable(false);
        holder.shareBox.setFocusable(false);

        holder.shareBox.setChecked(checkedStates.get(position));


        // SRC_IN keeps the drawable's shape and fills it with the entry's marker colour, which
        // tints the profile image per marker type.
        holder.profileImage.setColorFilter(track.markerType.color, PorterDuff.Mode.SRC_IN);


        holder.nameText.setText(track.label);

        // The listener is reattached on every bind; a tap looks up the bound dog's current row.
        holder.container.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 아이템 전송 인텐트
                final int pos = findPosition(track.dogId);
                // findPosition returns -1 once the entry has left items, for example after
                // removeItem, and the tap is then ignored.
                if (pos < 0) return;
                // Re-reads the entry at its current row, so the fields used below come from the
                // latest rebuild rather than from the object captured at bind time.
                final DogMarkerTracker track = items.get(pos);
                // In selection mode, the flag is toggled by position first, and then refreshItems
                // re-sorts dogData.devices into items and pads the flags, redrawing only when
                // notifyChanges is set.
                if(DogListAdapter.this.selectionMode){
                    DogListAdapter.this.toggleSelection(pos);
                    DogListAdapter.this.refreshItems(DogListAdapter.this.dogData.devices);

                    // Only when the device map holds exactly 22 entries does a tap on
                    // selectedDevice's own row broadcast NOT_SHAREING_SEND and toggle the same row
                    // a second time, after the refresh. Every other row, and every other map size,
                    // goes on to the prepare-dialog check.
                    if(DogListAdapter.this.dogData.devices.size() == 22){
                        if(track.dogId == DogListAdapter.this.dogData.selectedDevice.dogId){
                            Intent i = new Intent("com.zenvera.btle.action.NOT_SHAREING_SEND");
                            DogListAdapter.this.context.sendBroadcast(i);
                            DogListAdapter.this.toggleSelection(pos);
                        }
                        else {
                            // Modes 1, 3, 5, 7, 9 and 11 are the only ones that can raise the
                            // prepare dialog, and only with a non-zero moveCount. These match the
                            // rows that show a checkbox in selection mode.
                            if(track.markerMode == 3 || track.markerMode == 5 || track.markerMode == 1 || track.markerMode == 7 || track.markerMode == 9 || track.markerMode == 11){

                                if(track.moveCount != 0){
                                    // 팝업 준비
                                    Intent j = new Intent("com.zenvera.btle.action.SHOW_PREPARE_DIALOG");
                                    // The receiver reads these values by key, so a renamed key has
                                    // to be renamed wherever SHOW_PREPARE_DIALOG is handled too.
                                    // typeIndex goes out as the channel, trackingType as the slot
                                    // and sampleRate as the rate.
                                    j.putExtra("currentDogId",track.dogId);
                                    j.putExtra("currentChannel",track.typeIndex);
                                    j.putExtra("currentSlot",track.trackingType);
                                    j.putExtra("currentRate",track.sampleRate);
                                    j.putExtra("currentDogName",track.label);
                                    DogListAdapter.this.context.sendBroadcast(j);
                                }
                            }
                        }
                    }
                    else {
                        // Same mode and moveCount test as the 22-entry branch, but without the
                        // selected-device comparison.
                        if(track.markerMode == 3 || track.markerMode == 5 || track.markerMode == 1 || track.markerMode == 7 || track.markerMode == 9 || track.markerMode == 11){

                            if(track.moveCount != 0){
                                // 팝업 준비
                                Intent j = new Intent("com.zenvera.btle.action.SHOW_PREPARE_DIALOG");
                                j.putExtra("currentDogId",track.dogId);
                                j.putExtra("currentChannel",track.typeIndex);
                                j.putExtra("currentSlot",track.trackingType);
                                j.putExtra("currentRate",track.sampleRate);
                                j.putExtra("currentDogName",track.label);
                                DogListAdapter.this.context.sendBroadcast(j);
                            }
                        }
                    }
                }
                else if(!DogListAdapter.this.editMode){
                    // When neither selection mode nor edit mode is on, a tap broadcasts GO_TO_INFO
                    // for the tapped row.
                    Intent i = new Intent("com.zenvera.btle.action.GO_TO_INFO");
                    i.putExtra("position",track.dogId);
                    i.putExtra("position",pos);
                    DogListAdapter.this.context.sendBroadcast(i);
                }
            }
        }));

        // markerMode picks the profile shape (rectangle for 5, 6, 9 and 10, circle otherwise) and
        // whether the shared frame shows (modes 2, 4, 6, 8, 10 and 12). An unlisted mode falls to
        // default and leaves these views as the recycled row last had them.
        switch (track.markerMode) {
            case 1: // 핸드헬드
                holder.profileImage.setImageResource(R.drawable.profile_circle);
                // Mode 1 shows meText in place of distance, has no offline branch on moveCount,
                // and always goes through bindStatusIcons.
                holder.distanceText.setVisibility(View.GONE);
                holder.meText.setVisibility(View.VISIBLE);
                holder.sharedFrame.setVisibility(View.GONE);
                bindStatusIcons(holder, track);
                break;

            case 2:
                holder.profileImage.setImageResource(R.drawable.profile_circle);
                holder.distanceText.setVisibility(View.VISIBLE);
                holder.distanceText.setText(track.distanceText);
                holder.meText.setVisibility(View.GONE);
                holder.sharedFrame.setVisibility(View.VISIBLE);
                // A moveCount of 0 is treated as offline: the distance text is replaced by the
                // dog_offline string and both icons are hidden, and bindStatusIcons is skipped.
                // The later cases repeat this pattern.
                if (track.moveCount == 0) {
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.batteryIcon.setVisibility(View.GONE);
                    holder.distanceText.setText(context.getString(R.string.dog_offline));
                } else {
                    // The battery icon is made visible before bindStatusIcons runs, and that
                    // method only replaces its image when currentLocation is non-null.
                    holder.batteryIcon.setVisibility(View.VISIBLE);
                    bindStatusIcons(holder, track);
                }
                break;

            // Circle profile like mode 2, but the shared frame is hidden.
            case 3:
            case 7:
            case 11:
                holder.profileImage.setImageResource(R.drawable.profile_circle);
                holder.distanceText.setVisibility(View.VISIBLE);
                holder.distanceText.setText(track.distanceText);
                holder.meText.setVisibility(View.GONE);
                holder.sharedFrame.setVisibility(View.GONE);
                if (track.moveCount == 0) {
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.batteryIcon.setVisibility(View.GONE);
                    holder.distanceText.setText(context.getString(R.string.dog_offline));
                } else {
                    holder.batteryIcon.setVisibility(View.VISIBLE);
                    bindStatusIcons(holder, track);
                }
                break;

            // Same layout as mode 2: circle profile with the shared frame shown.
            case 4:
            case 8:
            case 12:
                holder.profileImage.setImageResource(R.drawable.profile_circle);
                holder.distanceText.setVisibility(View.VISIBLE);
                holder.distanceText.setText(track.distanceText);
                holder.meText.setVisibility(View.GONE);
                holder.sharedFrame.setVisibility(View.VISIBLE);
                if (track.moveCount == 0) {
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.batteryIcon.setVisibility(View.GONE);
                    holder.distanceText.setText(context.getString(R.string.dog_offline));
                } else {
                    holder.batteryIcon.setVisibility(View.VISIBLE);
                    bindStatusIcons(holder, track);
                }
                break;

            // Rectangle profile with the shared frame hidden; otherwise identical to 3, 7 and 11.
            case 5:
            case 9:
                holder.profileImage.setImageResource(R.drawable.profile_rectangle);
                holder.distanceText.setVisibility(View.VISIBLE);
                holder.distanceText.setText(track.distanceText);
                holder.meText.setVisibility(View.GONE);
                holder.sharedFrame.setVisibility(View.GONE);
                if (track.moveCount == 0) {
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.batteryIcon.setVisibility(View.GONE);
                    holder.distanceText.setText(context.getString(R.string.dog_offline));
                } else {
                    holder.batteryIcon.setVisibility(View.VISIBLE);
                    bindStatusIcons(holder, track);
                }
                break;

            // Rectangle profile with the shared frame shown.
            case 6:
            case 10:
                holder.profileImage.setImageResource(R.drawable.profile_rectangle);
                holder.distanceText.setVisibility(View.VISIBLE);
                holder.distanceText.setText(track.distanceText);
                holder.meText.setVisibility(View.GONE);
                holder.sharedFrame.setVisibility(View.VISIBLE);
                if (track.moveCount == 0) {
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.batteryIcon.setVisibility(View.GONE);
                    holder.distanceText.setText(context.getString(R.string.dog_offline));
                } else {
                    holder.batteryIcon.setVisibility(View.VISIBLE);
                    bindStatusIcons(holder, track);
                }
                break;

            default:
                break;
        }


        //더보기 버튼 바인딩
        if (!selectionMode) {

            holder.moreButton.setVisibility(View.VISIBLE);

            // The battery icon's params are rebuilt on each bind, vertically centred in its
            // FrameLayout. The start margin is 45dp with the more button showing and 120dp when a
            // checkbox takes that space; dpToPx scales the margin to screen density.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL; // 세로 중앙 정렬
            params.setMargins(AppUtils.dpToPx(context,45), 0, 0, 0);
            holder.batteryIcon.setLayoutParams(params);

            holder.shareBox.setVisibility(View.GONE);

        } else {

            // In selection mode the checkbox appears for mode 1 always, and for modes 3, 7, 11, 5
            // and 9 only with a non-zero moveCount. Other rows hide it and keep whatever battery
            // params their last bind set.
            holder.moreButton.setVisibility(View.GONE);

            if (track.markerMode == 1) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL; // 세로 중앙 정렬
                params.setMargins(AppUtils.dpToPx(context,120), 0, 0, 0);
                holder.batteryIcon.setLayoutParams(params);

                holder.shareBox.setVisibility(View.VISIBLE);

            } else if ((track.markerMode == 3 || track.markerMode == 7 || track.markerMode == 11) && track.moveCount != 0){
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL; // 세로 중앙 정렬
                params.setMargins(AppUtils.dpToPx(context,120), 0, 0, 0);
                holder.batteryIcon.setLayoutParams(params);

                holder.shareBox.setVisibility(View.VISIBLE);

            } else if ((track.markerMode == 5 || track.markerMode == 9)  && track.moveCount != 0){
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL; // 세로 중앙 정렬
                params.setMargins(AppUtils.dpToPx(context,120), 0, 0, 0);
                holder.batteryIcon.setLayoutParams(params);

                holder.shareBox.setVisibility(View.VISIBLE);

            } else {
                holder.shareBox.setVisibility(View.GONE);
            }
        }


        //편집 모드 아이템 바인딩
        if (editMode) { //편집 모드 일 때

            //화살표 아이콘 터치 시 onTouch 리스너 장착
            if (track.markerMode != 1) {
                //핸드헬드 외에 터치 배정
                holder.moreFrame.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // ACTION_DOWN on the handle starts a drag through the host, and ACTION_UP
                        // broadcasts COMPLETE_ORDER so the new order can be handled elsewhere.
                        // Returning false lets the view's own touch handling still run.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            activity.startDragging(holder);
                        }
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            Intent i = new Intent("com.zenvera.btle.action.COMPLETE_ORDER");
                            DogListAdapter.this.context.sendBroadcast(i);
                        }
                        return false;
                    }
                });
                // The more button gets the same handler, so a touch on either the frame or the
                // button starts and ends the drag.
                holder.moreButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            activity.startDragging(holder);
                        }
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            Intent i = new Intent("com.zenvera.btle.action.COMPLETE_ORDER");
                            DogListAdapter.this.context.sendBroadcast(i);
                        }
                        return false;
                    }
                });

            } else {
                // 핸드헬드인 경우
                holder.moreFrame.setOnTouchListener(null);
                // Mode 1 rows are not draggable. Both listeners are cleared because the holder may
                // have belonged to a draggable row before.
                holder.moreButton.setOnTouchListener(null);
            }

            // 편집 모드에서는 버튼 이미지 변경, 리스너 제거
            holder.moreButton.setImageDrawable(null);

            // Only the row at selectedPosition shows the dark menu icon in edit mode; every other
            // row hides the button.
            if (selectedPosition == position) {
                holder.moreButton.setVisibility(View.VISIBLE);
                holder.moreButton.setImageResource(R.drawable.ic_dark_menu);
            } else {
                holder.moreButton.setVisibility(View.GONE);
            }

            // Clearing the frame's click listener stops an edit-mode tap from being forwarded to
            // the more button and its bottom-sheet broadcast.
            holder.moreFrame.setOnClickListener(null);


        } else {

            //편집 모드가 아닌 기본 상태일 때
            if (!selectionMode) {
                //일반적인 아이템뷰(편집 x), 선택X

                // 편집 모드가 아니면 버튼 이미지 새로 장착하고 리스너 제거
                holder.moreButton.setVisibility(View.VISIBLE);
                // The drawable is cleared before the selector is set, and touch listeners from an
                // earlier edit-mode bind are removed so that normal taps no longer start a drag.
                holder.moreButton.setImageDrawable(null);
                holder.moreButton.setImageResource(R.drawable.selector_more_btn);
                holder.moreButton.setOnTouchListener(null);


                //프레임 터치 좌표 변동 시 이동이 생기도록 하는 리스너 제거
                holder.moreFrame.setOnTouchListener(null);



                //프레임 자체를 클릭하는 경우 버튼 클릭으로 포워딩 되도록 함


                holder.moreFrame.setOnClickListener(new ForwardClickListener(holder));

                //Button 클릭 시 바텀시트 표시 요청
                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                    // Looks the position up by dogId at tap time, as the container handler does.
                    // If the entry is gone, the extra carries -1.
                    @Override
                    public void onClick(View v) {
                        Intent i2 = new Intent("com.zenvera.btle.action.SHOW_BOTTOM_SHEET");
                        i2.putExtra("position",findPosition(track.dogId));
                        DogListAdapter.this.context.sendBroadcast(i2);
                    }
                });
            }
        }

        // Paused rows get a translucent grey foreground over the whole row, and the else branch
        // removes it so a reused row does not keep the overlay.
        if(track.isPaused){
            // ARGB value: 0xAA alpha over a mid grey, so the row stays readable through the
            // overlay.
            int color = 0xAA888888;
            ColorDrawable colorDrawable = new ColorDrawable(color);

            holder.background.setForeground(colorDrawable);
        }
        else {
            holder.background.setForeground(null);
        }
    }

    @Override
    public ItemViewHolder onCreateItem(ViewGroup parent, int viewType) {
        View view = inflater.inflate(layoutRes, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Collects set flags in ascending index order; for example, flags [false, true, false, true]
     * give [1, 3]. The indexes come from checkedStates, whose size can exceed the item count.
     */
    public ArrayList<Integer> getCheckedPositions() {
        int length = checkedStates.size();
        ArrayList<Integer> L = new ArrayList<Integer>();
        for (int ix = 0; ix < length; ix++) {
            if (checkedStates.get(ix)) {
                L.add(ix);
            }
        }
        return L;
    }

    /**
     * ORs every flag, starting from index 0, so checkedStates must hold at least one entry. There
     * is no early exit; for example, [false, false, true] yields true after reading all three.
     */
    public boolean isAnyChecked() {
        int length = checkedStates.size();
        boolean result = checkedStates.get(0);
        for (int ix = 1; ix < length; ix++) {
            result |= checkedStates.get(ix);
        }
        return result;
    }

    /**
     * Linear scan with no break, so if two entries share a dogId the last matching index wins.
     * Returns -1 when no entry matches.
     */
    public int findPosition(int dogId) {
        int result = -1;
        for (int ix = 0; ix < items.size(); ix++) {
            if (items.get(ix).dogId == dogId) {
                result = ix;
            }
        }
        return result;
    }

    /**
     * Drops the row at position, if there is one, and tells the list. -1 (not found) does nothing.
     */
    public void removeItem(int position) {
        if (position < 0 || position >= items.size())
            return;
        // Only items shrinks here; checkedStates keeps its length and its indexes.
        items.remove(position);
        // Tells RecyclerView that this single row went away, rather than rebinding the whole list.
        notifyItemRemoved(position);
    }

    /**
     * Sets every flag, including any beyond the current item count. Nothing is redrawn here, so
     * the caller must refresh the list for the checkboxes to update.
     */
    public void setAllChecked(boolean value) {
        int length = checkedStates.size();
        for (int ix = 0; ix < length; ix++) {
            checkedStates.set(ix, value);
        }
    }

    /**
     * Single selection: a set flag is simply cleared, while a clear flag becomes the only set one.
     * For example, [true, false, false] toggled at 2 becomes [false, false, true], and toggling 2
     * again gives all false. Nothing is redrawn here.
     */
    public void toggleSelection(int position) {
        if (checkedStates.get(position)) {
            checkedStates.set(position, false);
        } else {
            for (int ix = 0; ix < checkedStates.size(); ix++) {
                if (ix == position) {
                    checkedStates.set(ix, true);
                } else {
                    checkedStates.set(ix, false);
                }

            }
        }

    }


    /**
     * Broadcasts the new group count before rebuilding, then re-sorts the groups into items and
     * pads the flags, redrawing only when notifyChanges is set.
     */
    public void updateData(LinkedHashMap<Integer, DogMarkerTracker> groups) {
        // 그룹의 개수를 브로드캐스트로 전달.

        Intent i = new Intent("com.zenvera.btle.action.DOG_LIST_SIZE_UPDATE");
        i.putExtra("dataSize",groups.size());
        this.context.sendBroadcast(i);

        items = this.sortItems(groups);





        if(checkedStates.size() < groups.size()) {
            // Pads with unchecked flags until checkedStates matches the group count. For example,
            // 3 flags and 5 groups gain two false entries, while 3 flags and 2 groups stay at 3.
            while (checkedStates.size() < groups.size()) {
                checkedStates.add(false);
            }
        }

        // notifyDataSetChanged rebinds every visible row, which is how the new sort order and
        // padded flags reach the screen.
        if(this.notifyChanges == true) notifyDataSetChanged();
    }

    /**
     * Static, so it holds only the holder and no adapter reference. In normal mode it makes a tap
     * anywhere on the frame act like a tap on the more button.
     */
    public static class ForwardClickListener implements View.OnClickListener {
        public final ItemViewHolder holder;

        public ForwardClickListener(ItemViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // performClick runs whatever click listener moreButton has at tap time, which in
            // normal mode is the bottom-sheet broadcast.
            holder.moreButton.performClick();
        }
    }

    /**
     * Works in two steps: first the battery image from currentLocation.command, then disIcon and
     * stateIcon by markerMode. For tracker modes the checks go in priority order: offline, then
     * empty battery, then stale, then the animated state icon.
     */
    public final void bindStatusIcons(ItemViewHolder holder, DogMarkerTracker track) {

        // The battery image is only replaced when a location exists; otherwise the recycled image
        // stays.
        if (track.currentLocation != null) {
            holder.batteryIcon.setImageDrawable(null);
            switch (track.currentLocation.command) {
                case 101:
                    holder.batteryIcon.setImageResource(R.drawable.doglist_battery_charging); // battery charging
                    break;
                case 102:
                    holder.batteryIcon.setImageResource(R.drawable.doglist_battery_over_charging); // battery overcharging
                    break;
                case 103:
                case -1:
                    holder.batteryIcon.setImageResource(R.drawable.doglist_battery_calculate); // battery calculating
                    break;
                default:
                    // Ranges are lower-exclusive and upper-inclusive. For example, 70 falls in 60
                    // to 85 and shows the 80 icon, 10 shows the empty icon, and any value above
                    // 103 also lands on empty.
                    if (track.currentLocation.command > 85 && track.currentLocation.command <= 100) {
                        holder.batteryIcon.setImageResource(R.drawable.doglist_battery_100); // battery 100
                    } else if (track.currentLocation.command > 60 && track.currentLocation.command <= 85) {
                        holder.batteryIcon.setImageResource(R.drawable.doglist_battery_80); // battery 80
                    } else if (track.currentLocation.command > 35 && track.currentLocation.command <= 60) {
                        holder.batteryIcon.setImageResource(R.drawable.doglist_battery_60); // battery 60
                    } else if (track.currentLocation.command > 10 && track.currentLocation.command <= 35) {
                        holder.batteryIcon.setImageResource(R.drawable.doglist_battery_40); // battery 40
                    } else {
                        holder.batteryIcon.setImageResource(R.drawable.doglist_battery_empty); // battery empty
                    }
                    break;
            }
        }
        switch (track.markerMode) {
            case 1:
                // Mode 1 depends on the static connectionState rather than on the entry's own
                // flags, and any value other than 2 shows the bluetooth-disconnected icon.
                if (BTConnectionService.connectionState != 2) {
                    holder.disIcon.setImageResource(R.drawable.device_bt_dis);
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.meText.setVisibility(View.GONE);
                    holder.stateIcon.setVisibility(View.GONE);

                } else {
                    if (track.isBatteryEmpty) {
                        holder.disIcon.setImageDrawable(null);
                        holder.disIcon.setImageResource(R.drawable.device_battery_empty); // [Battery Empty]
                        holder.disIcon.setVisibility(View.VISIBLE);

                        holder.meText.setVisibility(View.GONE);
                        holder.stateIcon.setVisibility(View.GONE);
                    } else {

                        holder.disIcon.setVisibility(View.GONE);

                        holder.meText.setVisibility(View.VISIBLE);
                        holder.stateIcon.setVisibility(View.GONE);

                    }

                }
                break;

            case 2:
                // Mode 2 has no stale check; when online with battery, it shows the static
                // person_icon as the stateIcon background.
                if (track.isOffline) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_hunter_dis); // hunter disconnect
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);

                } else {
                    if (track.isBatteryEmpty) {
                        holder.disIcon.setImageDrawable(null);
                        holder.disIcon.setImageResource(R.drawable.device_battery_empty); // [Battery Empty]
                        holder.disIcon.setVisibility(View.VISIBLE);
                        holder.stateIcon.setVisibility(View.GONE);
                    } else {
                        holder.disIcon.setVisibility(View.GONE);
                        holder.disIcon.setBackground(null);

                        holder.stateIcon.setBackgroundResource(R.drawable.person_icon);

                        holder.stateIcon.setVisibility(View.VISIBLE);
                    }
                }

                break;

            case 3:
            case 7:
            case 11:
                // For modes 3, 7 and 11, the empty-battery icon wins only when mode and valid are
                // both 0; otherwise an empty battery falls through to the stale check or the
                // animation. currentLocation is read without a null check, so entries that are not
                // offline are expected to carry a location.
                if (track.isOffline) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_rf_dis); // Tracker disconnect
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);

                } else if (track.isBatteryEmpty && track.currentLocation.mode == 0 && track.currentLocation.valid == 0) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_battery_empty); // [Battery Empty]
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);
                } else if (track.isStale) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_gps_dis1); // [Tracker GPS Disconnect]
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);
                } else {
                    holder.disIcon.setVisibility(View.GONE);

                    // Modes 3, 4, 7, 8, 11 and 12 use setDogAnimation, while the rectangle-profile
                    // modes 5, 6, 9 and 10 use setDogAnimationAlt.
                    setDogAnimation(holder.stateIcon, track.currentLocation.mode, track.currentLocation.valid);

                    holder.stateIcon.setVisibility(View.VISIBLE);


                }
                break;

            case 4:
            case 8:
            case 12:
                // Same priority chain as 3, 7 and 11.
                if (track.isOffline) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_rf_dis); // Tracker disconnect
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);

                } else if (track.isBatteryEmpty && track.currentLocation.mode == 0 && track.currentLocation.valid == 0) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_battery_empty); // [Battery Empty]
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);
                } else if (track.isStale) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_gps_dis1); // [Tracker GPS Disconnect]
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);
                } else {
                    holder.disIcon.setVisibility(View.GONE);

                    setDogAnimation(holder.stateIcon, track.currentLocation.mode, track.currentLocation.valid);

                    holder.stateIcon.setVisibility(View.VISIBLE);


                }
                break;

            case 5:
            case 9:
                // Same chain, but the final state icon comes from the alternate drawable set.
                if (track.isOffline) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_rf_dis); // Tracker disconnect
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);

                } else if (track.isBatteryEmpty && track.currentLocation.mode == 0 && track.currentLocation.valid == 0) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_battery_empty); // [Battery Empty]
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);
                } else if (track.isStale) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_gps_dis1); // [Tracker GPS Disconnect]
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);
                } else {
                    holder.disIcon.setVisibility(View.GONE);

                    setDogAnimationAlt(holder.stateIcon, track.currentLocation.mode, track.currentLocation.valid);

                    holder.stateIcon.setVisibility(View.VISIBLE);


                }
                break;
            case 6:
            case 10:
                // Identical to 5 and 9.
                if (track.isOffline) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_rf_dis); // Tracker disconnect
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);

                } else if (track.isBatteryEmpty && track.currentLocation.mode == 0 && track.currentLocation.valid == 0) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_battery_empty); // [Battery Empty]
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);
                } else if (track.isStale) {
                    holder.disIcon.setImageDrawable(null);
                    holder.disIcon.setImageResource(R.drawable.device_gps_dis1); // [Tracker GPS Disconnect]
                    holder.disIcon.setVisibility(View.VISIBLE);

                    holder.stateIcon.setVisibility(View.GONE);
                } else {
                    holder.disIcon.setVisibility(View.GONE);

                    setDogAnimationAlt(holder.stateIcon, track.currentLocation.mode, track.currentLocation.valid);
                    holder.stateIcon.setVisibility(View.VISIBLE);


                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses a background from mode and valid and starts it when it is an animation. For example,
     * mode 2 with valid 1 starts ani_bark_pointing, and valid 0 sets the static non_pointing. An
     * unknown mode leaves the previous background in place.
     */
    public final void setDogAnimation(ImageView iconView, int mode, int valid) {

        // The icon is drawn through its background, so a leftover foreground image would cover it.
        iconView.setImageDrawable(null);

        switch (mode) {
            case 0:
                if (valid == 1) {
                    iconView.setBackgroundResource(R.drawable.ani_bark);
                    // The cast assumes the resource just set is an animation-list drawable; the
                    // static non_ resources are never cast.
                    AnimationDrawable bitmap = (AnimationDrawable) iconView.getBackground();
                    if (bitmap != null) bitmap.start();
                } else {
                    iconView.setBackgroundResource(R.drawable.non_resting);
                }
                break;
            case 1:
                if (valid == 1) {
                    iconView.setBackgroundResource(R.drawable.ani_bark_run);
                } else {
                    iconView.setBackgroundResource(R.drawable.ani_run);
                }
                // Unlike modes 0, 2 and 3, both mode 1 branches animate, so both run drawables
                // must be AnimationDrawable.
                AnimationDrawable bitmap = (AnimationDrawable) iconView.getBackground();
                if (bitmap != null) bitmap.start();
                break;
            case 2:
                if (valid == 1) {
                    iconView.setBackgroundResource(R.drawable.ani_bark_pointing);
                    AnimationDrawable bitmap2 = (AnimationDrawable) iconView.getBackground();
                    if (bitmap2 != null) bitmap2.start();
                } else {
                    iconView.setBackgroundResource(R.drawable.non_pointing);
                }
                break;
            case 3:
                if (valid == 1) {
                    iconView.setBackgroundResource(R.drawable.ani_bark_treed);
                    AnimationDrawable bitmap3 = (AnimationDrawable) iconView.getBackground();
                    if (bitmap3 != null) bitmap3.start();
                } else {
                    iconView.setBackgroundResource(R.drawable.non_treeding);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Same mode and valid selection as setDogAnimation, but with the _t and t_ drawable variants,
     * including the two animated mode 1 resources.
     */
    public final void setDogAnimationAlt(ImageView iconView, int mode, int valid) {

        iconView.setImageDrawable(null);

        switch (mode) {
            case 0:
                if (valid == 1) {
                    iconView.setBackgroundResource(R.drawable.ani_bark_t);
                    AnimationDrawable bitmap = (AnimationDrawable) iconView.getBackground();
                    if (bitmap != null) bitmap.start();
                } else {
                    iconView.setBackgroundResource(R.drawable.t_non_resting);
                }
                break;
            case 1:
                if (valid == 1) {
                    iconView.setBackgroundResource(R.drawable.ani_bark_run_t);
                } else {
                    iconView.setBackgroundResource(R.drawable.ani_run_t);
                }
                AnimationDrawable bitmap = (AnimationDrawable) iconView.getBackground();
                if (bitmap != null) bitmap.start();
                break;
            case 2:
                if (valid == 1) {
                    iconView.setBackgroundResource(R.drawable.ani_bark_pointing_t);
                    AnimationDrawable bitmap2 = (AnimationDrawable) iconView.getBackground();
                    if (bitmap2 != null) bitmap2.start();
                } else {
                    iconView.setBackgroundResource(R.drawable.t_non_pointing);
                }
                break;
            case 3:
                if (valid == 1) {
                    iconView.setBackgroundResource(R.drawable.ani_bark_treed_t);
                    AnimationDrawable bitmap3 = (AnimationDrawable) iconView.getBackground();
                    if (bitmap3 != null) bitmap3.start();
                } else {
                    iconView.setBackgroundResource(R.drawable.t_non_treeding);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Copies the map's entries into a list, sorts them with RouteEntryComparator using
     * reverseOrder, and keeps only the values; the map itself is left unchanged. Collections.sort
     * is stable, so entries the comparator ties keep the map's insertion order.
     */
    public ArrayList<DogMarkerTracker> sortItems(LinkedHashMap<Integer, DogMarkerTracker> groups) {

        List<Map.Entry<Integer, DogMarkerTracker>> dog_list = new LinkedList<Map.Entry<Integer, DogMarkerTracker>>(groups.entrySet());
        Collections.sort(dog_list, new RouteEntryComparator(reverseOrder));

        ArrayList<DogMarkerTracker> result = new ArrayList<>();
        for (Map.Entry<Integer, DogMarkerTracker> item : dog_list) {
            result.add(item.getValue());
        }
        return result;
    }


    /**
     * Same rebuild as updateData but without the size broadcast. The selection tap handler calls
     * it after toggling a flag.
     */
    public void refreshItems(LinkedHashMap<Integer, DogMarkerTracker> groups) {
        items = this.sortItems(groups);
        while (checkedStates.size() < groups.size()) checkedStates.add(false);
        if(this.notifyChanges == true) notifyDataSetChanged();
    }

    /**
     * A single row type for every position, matching onCreateItem, which ignores viewType.
     */
    @Override
    public int getItemType(int position) {
        return 0;
    }
}
