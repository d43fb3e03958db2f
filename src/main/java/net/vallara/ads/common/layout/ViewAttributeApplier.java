/*
 * Turns parsed theme attributes into calls on Android views, in three steps. applyViewAttributes
 * sets the view's own properties and returns its id key. applyLayoutAttributes sets layout_*
 * params other than constraints. applyConstraintAttributes writes layout_constraint* entries into
 * a ConstraintSet, using the map from id key to view id that the caller builds. bindViewHolder
 * then copies views into annotated holder fields through the same map. Each attribute is handled
 * on its own: a wrong value type, an unknown value or an attribute the view cannot take is
 * reported through AttributeWarnings, and the rest still apply.
 */
package net.vallara.ads.common.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.vallara.ads.common.annotation.ThemeViewKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Applies theme view attributes. Sizes are numbers in dp (text sizes in sp); colours are "#RRGGBB"
 * or "#AARRGGBB"; images and fonts are file paths relative to the theme; "id" names the view for
 * constraints and view holders. Constraint attributes ("layout_constraint...") are applied with
 * the parent ConstraintLayout's ConstraintSet; everything else that is not understood is reported.
 */
final class ViewAttributeApplier {

    /**
     * Prefix that sends an attribute to applyConstraintAttributes; applyLayoutAttributes skips it.
     */
    private static final String CONSTRAINT = "layout_constraint";
    /**
     * SIDE_NAMES[i] maps to SIDES[i], so both arrays must keep the same length and order; for
     * example, "Top" is index 2 and gives ConstraintSet.TOP.
     */
    private static final String[] SIDE_NAMES = {"Left", "Right", "Top", "Bottom", "Start", "End"};
    private static final int[] SIDES = {ConstraintSet.LEFT, ConstraintSet.RIGHT, ConstraintSet.TOP,
            ConstraintSet.BOTTOM, ConstraintSet.START, ConstraintSet.END};

    private ViewAttributeApplier() {
    }

    /**
     * New params match the parent's type, so later layout_* casts succeed; for example,
     * layout_weight works under a LinearLayout. Both dimensions start as WRAP_CONTENT. Any other
     * parent gets plain margin params, so gravity and weight on its children are reported as
     * unsupported.
     */
    static ViewGroup.LayoutParams createLayoutParams(ViewGroup parent) {
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (parent instanceof ConstraintLayout) {
            return new ConstraintLayout.LayoutParams(wrap, wrap);
        }
        if (parent instanceof LinearLayout) {
            return new LinearLayout.LayoutParams(wrap, wrap);
        }
        if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(wrap, wrap);
        }
        return new ViewGroup.MarginLayoutParams(wrap, wrap);
    }

    /**
     * Returns the view's "id" key, or "" when it has none.
     */
    static String applyViewAttributes(View view, List<ViewAttribute> attributes) {
        String idKey = "";
        for (ViewAttribute attribute : attributes) {
            // Layout attributes are left to applyLayoutAttributes. A Guideline's orientation is
            // read by applyConstraintAttributes instead, while orientation on any other view is
            // set here and needs a LinearLayout. Note that && binds tighter than ||.
            if (attribute.name.startsWith("layout_") || attribute.name.equals("orientation") && view instanceof Guideline) {
                continue;
            }
            // Each attribute fails on its own: a cast to the wrong view class is reported as
            // unsupported, a value of the wrong JSON type as an invalid type, and an unparseable
            // value as an invalid value. The loop then goes on to the next attribute.
            try {
                switch (attribute.name) {
                    case "id":
                        // When several id attributes appear, the last one wins.
                        idKey = string(attribute);
                        break;
                    case "background":
                        String background = string(attribute);
                        // A leading '#' means a colour; anything else is an image path, relative
                        // to the theme, decoded into a drawable.
                        if (background.startsWith("#")) {
                            view.setBackgroundColor(color(attribute));
                        } else {
                            view.setBackground(new BitmapDrawable(view.getResources(), bitmap(view, attribute)));
                        }
                        break;
                    case "alpha":
                        view.setAlpha(number(attribute));
                        break;
                    case "visibility":
                        view.setVisibility(visibility(attribute));
                        break;
                    case "padding":
                        // One value pads all four sides; 8 becomes 8dp, which is 16 px on a
                        // density-2 screen.
                        int padding = dp(view, number(attribute));
                        view.setPadding(padding, padding, padding, padding);
                        break;
                    case "orientation":
                        ((LinearLayout) view).setOrientation("vertical".equals(string(attribute)) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                        break;
                    case "text":
                        ((TextView) view).setText(string(attribute));
                        break;
                    case "textColor":
                        ((TextView) view).setTextColor(color(attribute));
                        break;
                    case "textSize":
                        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, number(attribute));
                        break;
                    case "maxLines":
                        ((TextView) view).setMaxLines((int) number(attribute));
                        break;
                    case "gravity":
                        ((TextView) view).setGravity(gravity(attribute));
                        break;
                    case "font":
                        // A missing or unreadable font is only warned about, and the view keeps
                        // its current typeface.
                        Typeface font = font(view, attribute);
                        if (font == null) {
                            AttributeWarnings.warnFontNotFound(attribute);
                        } else {
                            ((TextView) view).setTypeface(font);
                        }
                        break;
                    case "src":
                        ((ImageView) view).setImageBitmap(bitmap(view, attribute));
                        break;
                    case "scaleType":
                        ((ImageView) view).setScaleType(ImageView.ScaleType.valueOf(string(attribute).toUpperCase(Locale.ENGLISH)));
                        break;
                    default:
                        AttributeWarnings.warnUnsupportedAttribute(view, attribute);
                        break;
                }
            } catch (ClassCastException e) {
                AttributeWarnings.warnUnsupportedAttribute(view, attribute);
            } catch (IllegalStateException e) {
                AttributeWarnings.warnInvalidType(attribute);
            } catch (IllegalArgumentException e) {
                AttributeWarnings.warnInvalidValue(attribute);
            }
        }
        return idKey;
    }

    /**
     * Size, margins, gravity and weight, on the layout params the view has in parent.
     */
    static void applyLayoutAttributes(View view, List<ViewAttribute> attributes, ViewGroup parent, HashMap<String, Integer> ids) {
        // The view must already have layout params, for example from createLayoutParams; they are
        // edited in place and set back at the end so the change takes effect.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        for (ViewAttribute attribute : attributes) {
            if (!attribute.name.startsWith("layout_") || attribute.name.startsWith(CONSTRAINT)) {
                continue;
            }
            try {
                switch (attribute.name) {
                    case "layout_width":
                        params.width = size(view, attribute);
                        break;
                    case "layout_height":
                        params.height = size(view, attribute);
                        break;
                    case "layout_margin":
                        // layout_margin sets all four margins, and a later margin for one side
                        // overrides that side, so attribute order matters: margin 8 followed by
                        // marginTop 0 leaves the top margin at 0.
                        int margin = dp(view, number(attribute));
                        ((ViewGroup.MarginLayoutParams) params).setMargins(margin, margin, margin, margin);
                        break;
                    case "layout_marginLeft":
                        ((ViewGroup.MarginLayoutParams) params).leftMargin = dp(view, number(attribute));
                        break;
                    case "layout_marginTop":
                        ((ViewGroup.MarginLayoutParams) params).topMargin = dp(view, number(attribute));
                        break;
                    case "layout_marginRight":
                        ((ViewGroup.MarginLayoutParams) params).rightMargin = dp(view, number(attribute));
                        break;
                    case "layout_marginBottom":
                        ((ViewGroup.MarginLayoutParams) params).bottomMargin = dp(view, number(attribute));
                        break;
                    case "layout_gravity":
                        // Only FrameLayout and LinearLayout params carry gravity; any other params
                        // fail the second cast and are reported as unsupported.
                        if (params instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) params).gravity = gravity(attribute);
                        } else {
                            ((LinearLayout.LayoutParams) params).gravity = gravity(attribute);
                        }
                        break;
                    case "layout_weight":
                        ((LinearLayout.LayoutParams) params).weight = number(attribute);
                        break;
                    default:
                        AttributeWarnings.warnUnsupportedAttribute(view, attribute);
                        break;
                }
            } catch (ClassCastException e) {
                AttributeWarnings.warnUnsupportedAttribute(view, attribute);
            } catch (IllegalStateException e) {
                AttributeWarnings.warnInvalidType(attribute);
            } catch (IllegalArgumentException e) {
                AttributeWarnings.warnInvalidValue(attribute);
            }
        }
        view.setLayoutParams(params);
    }

    /**
     * Constraints of a ConstraintLayout child: "layout_constraint{Side}_to{Side}Of" to "parent"
     * or a view id, biases, dimension ratio; a Guideline takes "orientation" and
     * "layout_constraintGuide_begin/_end" (dp) or "_percent".
     */
    static void applyConstraintAttributes(View view, ViewGroup parent, ConstraintSet set, List<ViewAttribute> attributes, HashMap<String, Integer> ids) {
        if (view == null) {
            return;
        }
        // The view must already carry a real id, since the ConstraintSet keys every constraint by
        // it.
        int id = view.getId();
        // A Guideline is created in the set first. It is vertical only when an orientation
        // attribute's value is exactly "vertical", and horizontal otherwise. The guide position
        // attributes below then apply to that entry.
        if (view instanceof Guideline) {
            int orientation = ConstraintSet.HORIZONTAL;
            for (ViewAttribute attribute : attributes) {
                if (attribute.name.equals("orientation") && "vertical".equals(attribute.value)) {
                    orientation = ConstraintSet.VERTICAL;
                }
            }
            set.create(id, orientation);
        }
        for (ViewAttribute attribute : attributes) {
            if (!attribute.name.startsWith(CONSTRAINT)) {
                continue;
            }
            // The prefix is cut off, so layout_constraintTop_toBottomOf becomes Top_toBottomOf,
            // which goes to connect, and layout_constraintHorizontal_bias becomes Horizontal_bias.
            String name = attribute.name.substring(CONSTRAINT.length());
            try {
                switch (name) {
                    case "Horizontal_bias":
                        set.setHorizontalBias(id, number(attribute));
                        break;
                    case "Vertical_bias":
                        set.setVerticalBias(id, number(attribute));
                        break;
                    case "DimensionRatio":
                        set.setDimensionRatio(id, string(attribute));
                        break;
                    case "Guide_begin":
                        // Guide begin and end are dp offsets from the start or end edge, while the
                        // percent is a 0 to 1 fraction of the parent, passed on as given.
                        set.setGuidelineBegin(id, dp(view, number(attribute)));
                        break;
                    case "Guide_end":
                        set.setGuidelineEnd(id, dp(view, number(attribute)));
                        break;
                    case "Guide_percent":
                        set.setGuidelinePercent(id, number(attribute));
                        break;
                    default:
                        connect(view, set, attribute, name, ids);
                        break;
                }
            } catch (ClassCastException e) {
                AttributeWarnings.warnUnsupportedAttribute(view, attribute);
            } catch (IllegalStateException e) {
                AttributeWarnings.warnInvalidType(attribute);
            } catch (IllegalArgumentException e) {
                AttributeWarnings.warnInvalidValue(attribute);
            }
        }
    }

    private static void connect(View view, ConstraintSet set, ViewAttribute attribute, String name, HashMap<String, Integer> ids) {
        // Splits the name at "_to" and strips the trailing "Of": Top_toBottomOf gives side "Top"
        // and target side "Bottom", so the view's TOP is connected to the target's BOTTOM. Names
        // missing either marker are reported as unsupported.
        int split = name.indexOf("_to");
        if (split < 0 || !name.endsWith("Of")) {
            AttributeWarnings.warnUnsupportedAttribute(view, attribute);
            return;
        }
        int side = side(name.substring(0, split));
        int targetSide = side(name.substring(split + 3, name.length() - 2));
        String target = string(attribute);
        // "parent" targets the parent; any other value must be an id key already in ids, so the
        // target view must have its id registered before this call.
        Integer targetId = "parent".equals(target) ? Integer.valueOf(ConstraintSet.PARENT_ID) : ids.get(target);
        // Bad side names are checked before an unknown target, so a constraint that is wrong on
        // both counts gets only the unsupported warning.
        if (side < 0 || targetSide < 0) {
            AttributeWarnings.warnUnsupportedAttribute(view, attribute);
        } else if (targetId == null) {
            AttributeWarnings.warnInvalidValue(attribute);
        } else {
            set.connect(view.getId(), side, targetId, targetSide);
        }
    }

    /**
     * Sets each @ThemeViewKey field of the holder to the view built under that id key.
     */
    static void bindViewHolder(Object holder, View root, HashMap<String, Integer> ids) throws IllegalAccessException {
        // getFields lists only public fields, inherited ones included, so annotated fields that
        // are not public are never set; a key missing from ids leaves its field as it was.
        for (Field field : holder.getClass().getFields()) {
            ThemeViewKey key = field.getAnnotation(ThemeViewKey.class);
            if (key != null && ids.containsKey(key.name())) {
                // findViewById searches only under root, so a view that is not attached there sets
                // the field to null.
                field.set(holder, root.findViewById(ids.get(key.name())));
            }
        }
    }

    /**
     * Returns -1 for any name not in SIDE_NAMES; matching is case-sensitive, so "top" is rejected.
     */
    private static int side(String name) {
        for (int i = 0; i < SIDE_NAMES.length; i++) {
            if (SIDE_NAMES[i].equals(name)) {
                return SIDES[i];
            }
        }
        return -1;
    }

    /**
     * The value as text; a value of another JSON type throws IllegalStateException.
     */
    private static String string(ViewAttribute attribute) {
        if (!(attribute.value instanceof String)) {
            // The callers turn IllegalStateException into the invalid-type warning, kept apart
            // from IllegalArgumentException, which means a bad value.
            throw new IllegalStateException(attribute.toString());
        }
        return (String) attribute.value;
    }

    /**
     * The value as a number; a value of another JSON type throws IllegalStateException.
     */
    private static float number(ViewAttribute attribute) {
        if (!(attribute.value instanceof Number)) {
            throw new IllegalStateException(attribute.toString());
        }
        // Integers and decimals from JSON both become float, so 12 and 12.0 give the same result.
        return ((Number) attribute.value).floatValue();
    }

    private static int color(ViewAttribute attribute) {
        // Color.parseColor throws IllegalArgumentException for an unknown colour, which is
        // reported as an invalid value.
        return Color.parseColor(string(attribute));
    }

    private static int dp(View view, float value) {
        // Rounds to whole pixels: 10dp at density 1.5 is 15, and 3dp at density 1.5 is 4.5, which
        // rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.getResources().getDisplayMetrics()));
    }

    private static int size(View view, ViewAttribute attribute) {
        // The raw value is compared with equals, so only these exact lower-case words are special;
        // any other text fails in number() as an invalid type.
        if ("match_parent".equals(attribute.value)) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if ("wrap_content".equals(attribute.value)) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return dp(view, number(attribute));
    }

    private static int visibility(ViewAttribute attribute) {
        switch (string(attribute)) {
            case "visible":
                return View.VISIBLE;
            case "invisible":
                return View.INVISIBLE;
            case "gone":
                return View.GONE;
            default:
                // The caller turns an unknown name into an invalid-value warning.
                throw new IllegalArgumentException(attribute.toString());
        }
    }

    /**
     * Gravity names joined by "|", e.g. "center_vertical|start".
     */
    private static int gravity(ViewAttribute attribute) {
        int gravity = 0;
        // Parts are trimmed and OR-ed together, so "center_vertical | start" gives
        // CENTER_VERTICAL|START; one unknown part rejects the whole value.
        for (String name : string(attribute).split("\\|")) {
            switch (name.trim()) {
                case "center":
                    gravity |= Gravity.CENTER;
                    break;
                case "center_vertical":
                    gravity |= Gravity.CENTER_VERTICAL;
                    break;
                case "center_horizontal":
                    gravity |= Gravity.CENTER_HORIZONTAL;
                    break;
                case "left":
                    gravity |= Gravity.LEFT;
                    break;
                case "right":
                    gravity |= Gravity.RIGHT;
                    break;
                case "top":
                    gravity |= Gravity.TOP;
                    break;
                case "bottom":
                    gravity |= Gravity.BOTTOM;
                    break;
                case "start":
                    gravity |= Gravity.START;
                    break;
                case "end":
                    gravity |= Gravity.END;
                    break;
                default:
                    throw new IllegalArgumentException(name);
            }
        }
        return gravity;
    }

    private static Bitmap bitmap(View view, ViewAttribute attribute) {
        // The path is resolved against the theme's location; a null stream and an image that
        // cannot be decoded both become IllegalArgumentException, reported as an invalid value.
        InputStream in = ResourceLocation.resolve(attribute.location, string(attribute)).openStream(view.getContext());
        if (in == null) {
            throw new IllegalArgumentException(attribute.toString());
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IllegalArgumentException(attribute.toString());
            }
            return bitmap;
        } finally {
            // The stream is closed whether or not decoding succeeds; a failed close is ignored,
            // since by then the bitmap is decoded or the error is already thrown.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The font file next to the theme, or null when there is none.
     */
    private static Typeface font(View view, ViewAttribute attribute) {
        ResourceLocation font = ResourceLocation.resolve(attribute.location, string(attribute));
        try {
            // Asset fonts are opened without an existence check; any RuntimeException, such as one
            // from a missing asset, yields null.
            if (font.type == ResourceLocation.SourceType.ASSET) {
                return Typeface.createFromAsset(view.getContext().getAssets(), font.path);
            }
            // File fonts are checked for existence first, so a missing file returns null without
            // an exception.
            return new File(font.path).exists() ? Typeface.createFromFile(font.path) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
