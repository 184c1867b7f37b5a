/*
 * Models one effect row. It holds the group id, which EffectsAdapter uses as the title string
 * resource, an icon, an optional tint and an extra value. It also holds whether a slider is used,
 * and the active flag plus current and maximum values that drive the seek bar. -1 marks an unset
 * tint, extra value or group.
 */
package com.tallevel.voicechanger;

public class EffectItem{
	protected int groupId;
	protected int iconRes;
	protected int tintColor;
    protected int extraValue;
	protected boolean sliderEnabled;
	protected boolean active;
	protected int maxValue;
	protected int currentValue;

	public EffectItem(int groupId, int iconRes){
        // The shorter constructors chain to the full one, filling unset tint and extra value with
        // -1 and turning the slider off.
        this(groupId, iconRes, -1, -1, false);
	}
	
	public EffectItem(int groupId, int iconRes, int tintColor){
        this(groupId, iconRes, tintColor, -1, false);
    }

	public EffectItem(int groupId, int iconRes, int extraValue, boolean sliderEnabled){
        this(groupId, iconRes, -1, extraValue, sliderEnabled);
    }

	public EffectItem(int groupId, int iconRes, int tintColor, int extraValue, boolean sliderEnabled){
		this.groupId = groupId;
        this.iconRes = iconRes;
        this.tintColor = tintColor;
        this.extraValue = extraValue;
		this.sliderEnabled = sliderEnabled;
		this.active = false;
		this.maxValue = 0;
		this.currentValue = 0;
	}

	public static EffectItem empty(){
		// Group id -1 makes EffectsAdapter render this item as the "get more effects" row rather
		// than an effect.
		return new EffectItem(-1, -1, -1, -1, false);
	}

	public int getGroupId(){
		return groupId;
	}

	public int getIconRes(){
		return iconRes;
	}

	public int getTintColor(){
		return tintColor;
    }

    public int getExtraValue(){
        return extraValue;
    }

	public boolean isActive(){
		return active;
	}
	
	public int getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(int currentValue) {
		this.currentValue = currentValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	//Resets current value to max (slider enabled) or 0 (slider disabled)
	public void resetValue() {
		// For example, with sliderEnabled and maxValue 120, currentValue becomes 120; without a
		// slider it becomes 0.
		this.currentValue = this.sliderEnabled ? this.maxValue : 0;
	}

	public void activate(){
		this.active = true;
		// maxValue is zeroed first, so after activation currentValue is 0 in both slider modes
		// until a caller sets a new maximum.
		this.setMaxValue(0);
		this.resetValue();
	}

	public void deactivate(){
		this.active = false;
	}
}
