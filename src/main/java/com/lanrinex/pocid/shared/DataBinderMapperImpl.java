/*
 * Maps this module's layout resource ids to their data binding classes for the androidx data
 * binding runtime. A layout id passed in is first turned into a small local code through
 * INTERNAL_LAYOUT_ID_LOOKUP. The view's tag, a string naming the resource folder and the layout,
 * then picks the binding class. Layouts with a landscape variant have two tags and two classes.
 * getLayoutId runs the other way, from tag to layout id, and convertBrIdToString turns binding
 * variable ids into names; both string tables sit in nested holder classes that are built on first
 * use.
 */
package com.lanrinex.pocid.shared;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanrinex.pocid.R;
import com.lanrinex.pocid.shared.databinding.ActivityAppBindingImpl;
import com.lanrinex.pocid.shared.databinding.ActivityLocationTrackingBindingImpl;
import com.lanrinex.pocid.shared.databinding.ActivityLocationTrackingBindingLandImpl;
import com.lanrinex.pocid.shared.databinding.ActivityProfileUpdateBindingImpl;
import com.lanrinex.pocid.shared.databinding.ActivitySettingsAppearanceBindingImpl;
import com.lanrinex.pocid.shared.databinding.ActivitySettingsAudioBindingImpl;
import com.lanrinex.pocid.shared.databinding.ActivitySettingsBehaviorBindingImpl;
import com.lanrinex.pocid.shared.databinding.ActivitySettingsHistoryBindingImpl;
import com.lanrinex.pocid.shared.databinding.ActivitySettingsNotificationsBindingImpl;
import com.lanrinex.pocid.shared.databinding.ActivitySettingsRootBindingImpl;
import com.lanrinex.pocid.shared.databinding.ActivityStartShiftBindingImpl;
import com.lanrinex.pocid.shared.databinding.ActivityStartShiftBindingLandImpl;
import com.lanrinex.pocid.shared.databinding.ActivityTransformBindingImpl;
import com.lanrinex.pocid.shared.databinding.ActivityTwoFactorBindingImpl;
import com.lanrinex.pocid.shared.databinding.ActivityTwoFactorBindingLandImpl;
import com.lanrinex.pocid.shared.databinding.SettingsItemBindingImpl;
import com.lanrinex.pocid.shared.databinding.SettingsItemHighlightedBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout codes run from 1 to 14 without gaps, and 0 is kept free because
   * SparseIntArray.get returns 0 for a key that is absent, which is what the > 0 tests below rely
   * on.
   */
  private static final int LAYOUT_ACTIVITYAPP = 1;

  private static final int LAYOUT_ACTIVITYLOCATIONTRACKING = 2;

  private static final int LAYOUT_ACTIVITYPROFILEUPDATE = 3;

  private static final int LAYOUT_ACTIVITYSETTINGSAPPEARANCE = 4;

  private static final int LAYOUT_ACTIVITYSETTINGSAUDIO = 5;

  private static final int LAYOUT_ACTIVITYSETTINGSBEHAVIOR = 6;

  private static final int LAYOUT_ACTIVITYSETTINGSHISTORY = 7;

  private static final int LAYOUT_ACTIVITYSETTINGSNOTIFICATIONS = 8;

  private static final int LAYOUT_ACTIVITYSETTINGSROOT = 9;

  private static final int LAYOUT_ACTIVITYSTARTSHIFT = 10;

  private static final int LAYOUT_ACTIVITYTRANSFORM = 11;

  private static final int LAYOUT_ACTIVITYTWOFACTOR = 12;

  private static final int LAYOUT_SETTINGSITEM = 13;

  private static final int LAYOUT_SETTINGSITEMHIGHLIGHTED = 14;

  /**
   * Keyed by R.layout id, with the local code as value; the capacity of 14 matches the fourteen
   * entries put in the static block, so the array never has to grow.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(14);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_app, LAYOUT_ACTIVITYAPP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_location_tracking, LAYOUT_ACTIVITYLOCATIONTRACKING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_profile_update, LAYOUT_ACTIVITYPROFILEUPDATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings_appearance, LAYOUT_ACTIVITYSETTINGSAPPEARANCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings_audio, LAYOUT_ACTIVITYSETTINGSAUDIO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings_behavior, LAYOUT_ACTIVITYSETTINGSBEHAVIOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings_history, LAYOUT_ACTIVITYSETTINGSHISTORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings_notifications, LAYOUT_ACTIVITYSETTINGSNOTIFICATIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings_root, LAYOUT_ACTIVITYSETTINGSROOT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_start_shift, LAYOUT_ACTIVITYSTARTSHIFT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_transform, LAYOUT_ACTIVITYTRANSFORM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_two_factor, LAYOUT_ACTIVITYTWOFACTOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.settings_item, LAYOUT_SETTINGSITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.settings_item_highlighted, LAYOUT_SETTINGSITEMHIGHLIGHTED);
  }

  /**
   * Lists three other mappers that the data binding runtime can consult as well; new instances are
   * created on every call.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 3 matches the three mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(3);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.seldezo.core.DataBinderMapperImpl());
    result.add(new com.seldezo.plugininvite.DataBinderMapperImpl());
    return result;
  }

  /**
   * Builds the binding for one inflated root view. An unknown layoutId gives null. A known one
   * whose view has no tag throws RuntimeException, and a tag matching none of that layout's
   * variants throws IllegalArgumentException. Example: R.layout.activity_two_factor maps to 12,
   * and a tag of "layout-land/activity_two_factor_0" then yields ActivityTwoFactorBindingLandImpl,
   * while "layout/activity_two_factor_0" yields ActivityTwoFactorBindingImpl.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Zero here means the layout id is not one of this module's layouts, so control falls through
    // to the null return.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // The tag is checked once before the switch, so a missing tag is reported the same way for
      // every layout.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYAPP: {
          if("layout/activity_app_0".equals(tag)) {
            return new ActivityAppBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_app is invalid. Received: " + tag);
        }
        // This layout has two tags, one for the landscape folder and one for the default folder,
        // and each has its own binding class; the order of the two checks does not matter because
        // the strings differ.
        case  LAYOUT_ACTIVITYLOCATIONTRACKING: {
          if("layout-land/activity_location_tracking_0".equals(tag)) {
            return new ActivityLocationTrackingBindingLandImpl(component, view);
          }
          if("layout/activity_location_tracking_0".equals(tag)) {
            return new ActivityLocationTrackingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_location_tracking is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPROFILEUPDATE: {
          if("layout/activity_profile_update_0".equals(tag)) {
            return new ActivityProfileUpdateBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_profile_update is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETTINGSAPPEARANCE: {
          if("layout/activity_settings_appearance_0".equals(tag)) {
            return new ActivitySettingsAppearanceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings_appearance is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETTINGSAUDIO: {
          if("layout/activity_settings_audio_0".equals(tag)) {
            return new ActivitySettingsAudioBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings_audio is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETTINGSBEHAVIOR: {
          if("layout/activity_settings_behavior_0".equals(tag)) {
            return new ActivitySettingsBehaviorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings_behavior is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETTINGSHISTORY: {
          if("layout/activity_settings_history_0".equals(tag)) {
            return new ActivitySettingsHistoryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings_history is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETTINGSNOTIFICATIONS: {
          if("layout/activity_settings_notifications_0".equals(tag)) {
            return new ActivitySettingsNotificationsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings_notifications is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETTINGSROOT: {
          if("layout/activity_settings_root_0".equals(tag)) {
            return new ActivitySettingsRootBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings_root is invalid. Received: " + tag);
        }
        // The default tag is tested before the landscape one here, the reverse of the other
        // two-variant layouts; since only one string can equal the tag, either order gives the
        // same result.
        case  LAYOUT_ACTIVITYSTARTSHIFT: {
          if("layout/activity_start_shift_0".equals(tag)) {
            return new ActivityStartShiftBindingImpl(component, view);
          }
          if("layout-land/activity_start_shift_0".equals(tag)) {
            return new ActivityStartShiftBindingLandImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_start_shift is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTRANSFORM: {
          if("layout/activity_transform_0".equals(tag)) {
            return new ActivityTransformBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_transform is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTWOFACTOR: {
          if("layout-land/activity_two_factor_0".equals(tag)) {
            return new ActivityTwoFactorBindingLandImpl(component, view);
          }
          if("layout/activity_two_factor_0".equals(tag)) {
            return new ActivityTwoFactorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_two_factor is invalid. Received: " + tag);
        }
        case  LAYOUT_SETTINGSITEM: {
          if("layout/settings_item_0".equals(tag)) {
            return new SettingsItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for settings_item is invalid. Received: " + tag);
        }
        case  LAYOUT_SETTINGSITEMHIGHLIGHTED: {
          if("layout/settings_item_highlighted_0".equals(tag)) {
            return new SettingsItemHighlightedBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for settings_item_highlighted is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the layout id is not in INTERNAL_LAYOUT_ID_LOOKUP, because every known
    // case either returns a binding or throws.
    return null;
  }

  /**
   * Reverse lookup from a view tag to an R.layout id; a null or unrecognised tag yields 0. Two
   * tags can give the same id: both "layout/activity_start_shift_0" and
   * "layout-land/activity_start_shift_0" return R.layout.activity_start_shift.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Overload for layouts whose root is several views. It returns null for a null or empty array
   * and for an unknown layout. For a known layout it only checks that the first view has a tag and
   * then also returns null, as no layout here has a case in this method.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Turns a binding variable id into its name; SparseArray.get gives null for any id outside 0 to
   * 3.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Holder class whose static block runs on first access to sKeys, so the table is built only when
   * convertBrIdToString is first called.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      // In the data binding library's variable ids, 0 is _all, which stands for every property at
      // once rather than a single variable.
      sKeys.put(0, "_all");
      sKeys.put(1, "item");
      sKeys.put(2, "model");
      sKeys.put(3, "viewModel");
    }
  }

  /**
   * Seventeen tags for fourteen layouts, because activity_location_tracking, activity_start_shift
   * and activity_two_factor each add a landscape tag. HashMap rounds the requested 17 up to 32
   * buckets, whose resize threshold of 24 holds all 17 entries without growing.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(17);

    static {
      sKeys.put("layout/activity_app_0", R.layout.activity_app);
      sKeys.put("layout-land/activity_location_tracking_0", R.layout.activity_location_tracking);
      sKeys.put("layout/activity_location_tracking_0", R.layout.activity_location_tracking);
      sKeys.put("layout/activity_profile_update_0", R.layout.activity_profile_update);
      sKeys.put("layout/activity_settings_appearance_0", R.layout.activity_settings_appearance);
      sKeys.put("layout/activity_settings_audio_0", R.layout.activity_settings_audio);
      sKeys.put("layout/activity_settings_behavior_0", R.layout.activity_settings_behavior);
      sKeys.put("layout/activity_settings_history_0", R.layout.activity_settings_history);
      sKeys.put("layout/activity_settings_notifications_0", R.layout.activity_settings_notifications);
      sKeys.put("layout/activity_settings_root_0", R.layout.activity_settings_root);
      sKeys.put("layout/activity_start_shift_0", R.layout.activity_start_shift);
      sKeys.put("layout-land/activity_start_shift_0", R.layout.activity_start_shift);
      sKeys.put("layout/activity_transform_0", R.layout.activity_transform);
      sKeys.put("layout-land/activity_two_factor_0", R.layout.activity_two_factor);
      sKeys.put("layout/activity_two_factor_0", R.layout.activity_two_factor);
      sKeys.put("layout/settings_item_0", R.layout.settings_item);
      sKeys.put("layout/settings_item_highlighted_0", R.layout.settings_item_highlighted);
    }
  }
}
