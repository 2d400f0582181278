/*
 * Copies Boolean settings fields to and from check boxes by reflection. Each public method walks
 * the fields declared on the runtime subclass. findBox pairs a field with a CompoundButton through
 * its annotation's view id. read and write then move the value across. The activity must already
 * have its layout set, or no box is found and nothing is copied.
 */
package common.core.settings;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import java.lang.reflect.Field;

import common.core.annotation.ViewId;

/**
 * Settings bean whose @ViewId Boolean fields are copied to and from the activity's check boxes.
 */
public class SettingsBase {

    /**
     * Used only for view lookups, so a bean is tied to the screen it was built with.
     */
    private final Activity activity;

    public SettingsBase(Activity activity) {
        this.activity = activity;
    }

    /**
     * Ticks each bound box by its field; a null field leaves the box unticked.
     */
    public void populateToView() {
        // getDeclaredFields returns only the subclass's own fields, not inherited ones; the
        // activity field above has no annotation and is skipped.
        for (Field field : getClass().getDeclaredFields()) {
            CompoundButton box = findBox(field);
            if (box != null) {
                // A null or non-Boolean value fails the equals test, so the box is unticked.
                box.setChecked(Boolean.TRUE.equals(read(field)));
            }
        }
    }

    /**
     * Sets each bound field from its box.
     */
    public void populateToBean() {
        for (Field field : getClass().getDeclaredFields()) {
            CompoundButton box = findBox(field);
            if (box != null) {
                // The field must be Boolean or boolean; Field.set throws IllegalArgumentException
                // for any other type.
                write(field, box.isChecked());
            }
        }
    }

    private CompoundButton findBox(Field field) {
        ViewId viewId = field.getAnnotation(ViewId.class);
        if (viewId == null) {
            return null;
        }
        View view = activity.findViewById(viewId.viewid());
        // A missing id or a view that is not a CompoundButton yields null, so that field is left
        // alone.
        return view instanceof CompoundButton ? (CompoundButton) view : null;
    }

    private Object read(Field field) {
        try {
            // Needed because the bound fields are usually private; an access failure is rethrown
            // unchecked.
            field.setAccessible(true);
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void write(Field field, Boolean value) {
        try {
            field.setAccessible(true);
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
