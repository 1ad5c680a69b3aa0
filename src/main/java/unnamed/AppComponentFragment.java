/*
 * Lists the components that AppUtils.getComponents returns for one package, passing 3 as its type
 * argument, and shows them in a RecyclerView with an on/off switch and the shared selection state.
 * The package comes from the "packageName" argument read in onCreate, and the Context comes from
 * onAttach, so both must be set before createAdapter or loadItems runs. loadItems builds one
 * AppEntry per component, records whether PackageManager reports it enabled, and sorts the list by
 * simple class name. performAction passes the inherited componentStates and componentOptions to
 * AppStateHelper, and updateItems reloads the whole list into the adapter.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.wq.myandroidtoolspro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class AppComponentFragment extends BaseFragment{
	
	/**
	 * Set by createAdapter; performAction and updateItems use it, so calling either before
	 * createAdapter would meet a null adapter.
	 */
	private ComponentLoader loader;
	private Context context;
	private String packageName;
	
	public static AppComponentFragment newInstance(Bundle args) {
        AppComponentFragment componentFragment = new AppComponentFragment();
        componentFragment.setArguments(args);
        return componentFragment;
    }
	
	@Override
    public final RecyclerAdapter<AppEntry> createAdapter() {
		// Reads the context field, so the adapter gets whatever onAttach stored; before attach
		// this would be null.
		loader = new ComponentLoader(context);
        return loader;
    }
	
	final class ComponentLoader extends RecyclerAdapter<AppEntry>{

		ComponentLoader(Context context) {
			super(context);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
			ComponentViewHolder holder = (ComponentViewHolder) viewHolder;
			
			AppEntry info = getItem(pos);
			// With showFullName off only the part after the last dot is shown, e.g.
			// "a.b.FooService" gives "FooService"; a name with no dot gives lastIndexOf -1, so
			// substring(0) keeps the whole name.
			holder.nameView.setText(showFullName ? info.className : info.className.substring(info.className.lastIndexOf(".") + 1));
			holder.checkBox.setChecked(info.enabled);
			holder.nameView.setTextColor(info.enabled ? enabledColor : disabledColor);

			// Selection is looked up by adapter position in the fragment's action-mode callback,
			// the same object the holder returns from getSelectionState.
			holder.setSelected(AppComponentFragment.this.actionModeCallback.isSelected(pos));
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ComponentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_component, parent, false));
		}
		
	}

	@Override
	public final boolean performAction(Integer... values) {
		// Providers have no Intent Firewall rules (flag 0): AppStateHelper runs pm in either mode.
		return AppStateHelper.applyComponentStates(context, packageName, componentStates, loader, 0, componentOptions, values);
	}

	@Override
	public final void updateItems(Integer... values) {
		// The values are ignored; the whole list is rebuilt by loadItems on the calling thread and
		// handed to the adapter.
		loader.setItems(loadItems());
	}
	
	@Override
    public final List<AppEntry> loadItems() {
    	List<AppEntry> components = new ArrayList<>();
    	PackageManager pm = context.getPackageManager();
    	for (ActivityEntry ai : AppUtils.getComponents(context ,packageName, 3)) {
            // Null entries are skipped, so the list can be shorter than what getComponents
            // returned.
            if(ai == null) continue;
            AppEntry component = new AppEntry();
            component.label = ai.label;
            component.packageName = ai.packageName;
            component.className = ai.className;
            component.enabled = AppUtils.isComponentEnabled(ai, pm);
            components.add(component);
       }
    	
    	// Sort by simple class name
    	Collections.sort(components, new Comparator<AppEntry>() {
			
			@Override
			public int compare(AppEntry lhs, AppEntry rhs) {
				// Compares the same simple names the row shows when showFullName is off;
				// Collections.sort is stable, so equal simple names keep their load order.
				return lhs.className.substring(lhs.className.lastIndexOf(".") + 1).compareTo(rhs.className.substring(rhs.className.lastIndexOf(".") + 1));
			}
		});
		return components;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setToolbarLogo(packageName);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// packageName is read here and used by loadItems, performAction and the toolbar logo.
		packageName = getArguments().getString("packageName");
	}
	
	final class ComponentViewHolder extends SelectableViewHolder{
	    TextView nameView;
	    SwitchCompat checkBox;
		
	    ComponentViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.name);
			checkBox = (SwitchCompat) itemView.findViewById(R.id.checkbox);
		}
		
		@Override
		public final ActionModeHelper.ActionModeCallback getSelectionState() {
			// Returns the fragment's callback so that selection toggled through the holder and the
			// check in onBindViewHolder share one state.
			return AppComponentFragment.this.actionModeCallback;
		}
		
	}
}
