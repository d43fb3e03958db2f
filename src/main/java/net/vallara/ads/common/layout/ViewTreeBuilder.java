/*
 * Turns a JSON view description into a tree of builder nodes, then into a live Android view
 * hierarchy. parseNode recursively reads each node's widget class, properties and nested views.
 * build then creates views top-down and records the id of every view that declares an id key. It
 * applies layout attributes once siblings are attached, adds ConstraintSet rules for constraint
 * layouts, and binds an optional view holder. The id map is filled while views are created and
 * read by the later passes, so the order of calls inside build matters.
 */
package net.vallara.ads.common.layout;

import android.content.Context;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.core.CrashlyticsCore;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewTreeBuilder {

	/**
	 * Child nodes in JSON order; a child whose class failed to resolve stays in this list but
	 * yields no view.
	 */
	private List<ViewTreeBuilder> children = new ArrayList<>();
	/**
	 * Stays null when the widget name cannot be resolved, which makes createView return null for
	 * this node and its subtree.
	 */
	private Class viewClass;
	private List<ViewAttribute> attributes = new ArrayList<>();
	/**
	 * Shared by every builder: each created view takes the current value as its id and advances
	 * it, so ids keep rising across all builds.
	 */
	private static int nextViewId = 13;
	/**
	 * Holds the created view between createView and applyConstraints, so the constraint pass can
	 * reach each child's view.
	 */
	private View view;

	/**
	 * Returns null only for a null node; otherwise JSON errors are logged, and a partly filled
	 * builder is returned.
	 */
	public static ViewTreeBuilder fromJson(Context context, ResourceLocation resourceLocation, JSONObject viewNode) {
		if (viewNode == null) {
			return null;
		}
		return parseNode(context, resourceLocation, viewNode);
	}

	private View createView(final Context context, final ViewGroup parent, final HashMap<String, Integer> viewIdMap) {

		if (viewClass == null) return null;

		try {
			// The widget class needs a public constructor taking just a Context; any reflection
			// failure is reported, and this node yields no view.
			view = (View) viewClass.getConstructor(Context.class).newInstance(context);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			try {
				CrashlyticsCore.getInstance().logException(e);
			} catch (Throwable ignored) {
			}
			return null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			try {
				CrashlyticsCore.getInstance().logException(e);
			} catch (Throwable ignored) {
			}
			return null;
		} catch (InstantiationException e) {
			e.printStackTrace();
			try {
				CrashlyticsCore.getInstance().logException(e);
			} catch (Throwable ignored) {
			}
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			try {
				CrashlyticsCore.getInstance().logException(e);
			} catch (Throwable ignored) {
			}
			return null;
		}


		if (view == null) return null;

		view.setId(nextViewId);
		nextViewId++;

		// Layout params are set from the parent before view attributes run; applyViewAttributes
		// returns the id key the node declares, if any.
		view.setLayoutParams(ViewAttributeApplier.createLayoutParams(parent));
		String viewIdKey = ViewAttributeApplier.applyViewAttributes(view, attributes);

		// Only keyed views enter the map, so later passes and the view holder can look a view up
		// by key, e.g. a key "title" mapped to id 13.
		if (!TextUtils.isEmpty(viewIdKey)) {
			viewIdMap.put(viewIdKey, view.getId());
		}


		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) this.view;
			List<Pair<ViewTreeBuilder, View>> itemsList = new ArrayList<>();
			for (ViewTreeBuilder child : children) {
				View childView = child.createView(context, viewGroup, viewIdMap);
				if (childView != null) {
					// Guideline children are not added to the group here, but they are kept in
					// itemsList so their layout attributes still get applied.
					if (!(childView instanceof Guideline)) {
						viewGroup.addView(childView);
					}
					itemsList.add(new Pair<>(child, childView));
				}
			}

			// layout attributes are applied once all children are attached to the parent
			for (Pair<ViewTreeBuilder, View> pairs : itemsList) {
				ViewAttributeApplier.applyLayoutAttributes(pairs.second, pairs.first.attributes, viewGroup, viewIdMap);
			}
		}

		return view;
	}

	// Builds and applies a ConstraintSet for ConstraintLayout nodes, then recurses and releases the view reference.
	private void applyConstraints(HashMap<String, Integer> viewIdMap){
		// Nodes whose view was never created are skipped together with their whole subtree.
		if (view == null) return;
		if (ConstraintLayout.class.isAssignableFrom(viewClass)) {
			ConstraintLayout cl = (ConstraintLayout)view;
			ConstraintSet cs = new ConstraintSet();
			// Cloning seeds the set with the children's current constraints, so applying it
			// changes only the rules that applyConstraintAttributes adds.
			cs.clone(cl);

			for (ViewTreeBuilder child : children) {
				ViewAttributeApplier.applyConstraintAttributes(child.view, (ViewGroup) view, cs, child.attributes,viewIdMap);
			}

			cs.applyTo(cl);
		}

		for (ViewTreeBuilder child : children){
		     child.applyConstraints(viewIdMap);
		}
		this.view = null;
	}

	private static ViewTreeBuilder parseNode(final Context context, final ResourceLocation resourceLocation, JSONObject viewNode) {
		ViewTreeBuilder vtree = new ViewTreeBuilder();
		try {
			String className = viewNode.getString("widget");
			// A name with no dot is treated as short: for "TextView", android.widget.TextView is
			// tried first, and the loop stops at the first class that loads.
			if (!className.contains(".")) {
				// short class names are tried against these packages in order
				final String[] packageList = {
						"android.widget.",
						"android.support.constraint.",
						"net.vallara.ads.common.UI.",
						"net.vallara.ads.base.ContainerView$",
				};

				for (String pkg : packageList) {
					String fullClassName = pkg + className;
					try {
						vtree.viewClass = Class.forName(fullClassName);
					} catch (ClassNotFoundException ex) {
						try {
							CrashlyticsCore.getInstance().logException(ex);
						} catch (Throwable ignored) {
						}
					}
					if (vtree.viewClass != null) {
						break;
					}
				}
			} else {
				try {
					vtree.viewClass = Class.forName(className);
				} catch (ClassNotFoundException ex) {
					ex.printStackTrace();
					try {
						CrashlyticsCore.getInstance().logException(ex);
					} catch (Throwable ignored) {
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			try {
				CrashlyticsCore.getInstance().logException(e1);
			} catch (Throwable ignored) {
			}
		}

		try {
			// getJSONArray throws when "properties" is missing, which also skips parsing "views";
			// "views" itself is optional through optJSONArray.
			JSONArray propertiesNode = viewNode.getJSONArray("properties");

			if (propertiesNode != null) {
				for (int i = 0; i < propertiesNode.length(); i++) {
					ViewAttribute vatr = new ViewAttribute(resourceLocation, propertiesNode.getJSONObject(i));
					// Properties whose value could not be parsed are dropped, so the applier only
					// ever sees attributes that carry a value.
					if (vatr.value != null) {
						vtree.attributes.add(vatr);
					}
				}
			}

			JSONArray viewsNode = viewNode.optJSONArray("views");
			if (viewsNode != null) {
				for (int t = 0, length = viewsNode.length(); t < length; t++) {
					ViewTreeBuilder child = parseNode(context, resourceLocation, viewsNode.getJSONObject(t));
					vtree.children.add(child);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			try {
				CrashlyticsCore.getInstance().logException(e);
			} catch (Throwable ignored) {
			}
		}

		return vtree;
	}

	public final View build(Context context, ViewGroup parent, Class viewHolder) {
		HashMap<String, Integer> viewIdMap = new HashMap<>();
		View rv = createView(context, parent, viewIdMap);
		if (rv == null) return null;
		// The root's layout attributes are applied against the caller's parent here, because
		// createView applies them only to children.
		ViewAttributeApplier.applyLayoutAttributes(rv, attributes, parent, viewIdMap);

		// Must run after createView, which fills viewIdMap and sets the view of every node that
		// this pass reads.
		applyConstraints(viewIdMap);

		if (viewHolder != null) {
			try {
				// The holder class needs a public no-argument constructor; if reflection fails,
				// the view is still returned but has no tag.
				Object holder = viewHolder.getConstructor().newInstance();

				ViewAttributeApplier.bindViewHolder(holder, rv, viewIdMap);

				rv.setTag(holder);
			} catch (InstantiationException e) {
				e.printStackTrace();
				try {
					CrashlyticsCore.getInstance().logException(e);
				} catch (Throwable ignored) {
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				try {
					CrashlyticsCore.getInstance().logException(e);
				} catch (Throwable ignored) {
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				try {
					CrashlyticsCore.getInstance().logException(e);
				} catch (Throwable ignored) {
				}
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				try {
					CrashlyticsCore.getInstance().logException(e);
				} catch (Throwable ignored) {
				}
			}
		}

		return rv;
	}

}
