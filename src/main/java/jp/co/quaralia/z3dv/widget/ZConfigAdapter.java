/*
 * List adapter that shows configurations as one flat list of four row kinds. The order is an
 * optional header row (the scratch config loaded at construction), then the configs list, then the
 * stocker's items, then one trailing default row. getItemType and getConfig map a position to a
 * kind and an object, and indexOfConfig and typeOf map the other way. getDropDownView builds each
 * row and colours a status label from the config's validation report. getView reuses that row
 * unless plain mode asks for bare text. Add, rename, update and delete change the stocker and then
 * save it through ConfigStore.
 */
package jp.co.quaralia.z3dv.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.R;
import jp.co.quaralia.z3android.configuration.ConfigStore;
import jp.co.quaralia.z3android.configuration.UuidValidationReport;
import jp.co.quaralia.z3android.configuration.ValidationReport;
import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.z3android.configuration.ZConfigStocker;
import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;

/**
 * Subclasses must assign configs before the adapter is counted or drawn, because getCount,
 * getItemType and getConfig dereference it with no null check.
 */
public abstract class ZConfigAdapter extends BaseAdapter {
	public ZConfigAdapter(Context context, ConfigActionListener listener, ZConfigStocker stocker,
			ZConfig default_config, boolean plain_mode) {
		this.context = context;
		this.inflater = LayoutInflater.from(context.getApplicationContext());
		this.listener = listener;
		this.stocker = stocker;
        this.defaultConfig = default_config;
		this.resources = context.getApplicationContext().getResources();
		this.plainMode = plain_mode;
		// The header is loaded once, with defaultConfig passed in. When the load returns null, the
		// header row disappears and every other row moves up one position.
		this.headerConfig = ConfigStore.getInstance(context.getApplicationContext()).loadScratchConfig(default_config);
        // ConfirmDeleteDialog reads context and resources from this adapter in its constructor, so
        // the dialogs are created only after those fields are set.
        editor = new NameInputDialog(this);
        deleteDialog = new ConfirmDeleteDialog(this);
        clickListener = new ConfigItemClickListener(this);
    }

    /**
     * On first use, inflates a row and caches its child views in a ViewHolder stored as the row's
     * tag. Otherwise it reuses the holder of the recycled convertView. The icon, title and arrow
     * buttons are tagged with the row position under itemData, which lets one shared click
     * listener serve every row.
     */
    private View getItemView(int position, View convertView) {
        ZConfig config = getConfig(position);
        ViewHolder holder = null;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.device_list_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.deviceIcon);
            holder.title = (TextView) convertView.findViewById(R.id.deviceName);
            holder.separator = convertView.findViewById(R.id.iconSeparator);
            holder.status = (TextView) convertView.findViewById(R.id.deviceStastus);
            holder.upButton = (ImageView) convertView.findViewById(R.id.upButton);
            holder.downButton = (ImageView) convertView.findViewById(R.id.downButton);

            // In plain mode no click listeners are attached at all.
            if( plainMode == false) {
                // Icon and title listeners are added only below Honeycomb; their position tags are
                // set below with the buttons'.
                if (Build.VERSION_CODES.HONEYCOMB > Build.VERSION.SDK_INT) {
                    holder.icon.setOnClickListener(clickListener);
                    holder.title.setOnClickListener(clickListener);
                }

                holder.upButton.setOnClickListener(clickListener);
                holder.downButton.setOnClickListener(clickListener);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Position tags are refreshed on every call because a recycled row may now show a different
        // position.
        holder.icon.setTag(R.id.itemData, position);
        holder.title.setTag(R.id.itemData, position);
        holder.upButton.setTag(R.id.itemData, position);
        holder.downButton.setTag(R.id.itemData, position);
        return convertView;
    }

    /**
     * Chooses the text, text colour and background of a status label. A null report shows the
     * default config's own validity. A non-empty report marks the row invalid. An empty report
     * shows the current or the stocked label, depending on current.
     */
    private void applyStyle(TextView target, boolean current, ValidationReport report) {
        if (null == report) {
            if (defaultConfig.isValid()) {
                target.setTextColor(DeviceEnvironment.getColor(resources, R.color.current_configuration_valid_text));
                target.setBackgroundColor(DeviceEnvironment.getColor(resources, R.color.current_configuration_valid_back));
                target.setText(resources.getString(R.string.current_configuration_default_name_valid));
            } else {
                target.setTextColor(DeviceEnvironment.getColor(resources, R.color.default_config_invalid_text));
                target.setBackgroundColor(DeviceEnvironment.getColor(resources, R.color.default_config_invalid_back));
                target.setText(resources.getString(R.string.current_configuration_default_name_invalid));
            }
		} else if (0 != report.size()) {
            target.setTextColor(DeviceEnvironment.getColor(resources, R.color.current_configuration_invalid_text));
            target.setBackgroundColor(DeviceEnvironment.getColor(resources, R.color.current_configuration_invalid_back));
			target.setText(resources.getString(R.string.current_configuration_invalid_name));
		} else if (current) {
            target.setTextColor(DeviceEnvironment.getColor(resources, R.color.current_configuration_valid_text));
            target.setBackgroundColor(DeviceEnvironment.getColor(resources, R.color.current_configuration_valid_back));
			target.setText(resources.getString(R.string.current_configuration_current_name));
		} else {
            target.setTextColor(DeviceEnvironment.getColor(resources, R.color.current_configuration_valid_text));
            target.setBackgroundColor(DeviceEnvironment.getColor(resources, R.color.current_configuration_valid_back));
			target.setText(resources.getString(R.string.current_configuration_stocker_name));
		}
	}

	public final ZConfig getHeaderConfig() {
		return headerConfig;
	}

    public final ZConfig getConfig(int position) {
		ZConfig result = null;
		// Row offsets count the header row only when there is one; e.g. with a header and 2
		// configs, position 3 maps to stocker item 0.
		int header = null != headerConfig ? 1 : 0;
		switch (getItemType(position)) {
		case 0:
			result = headerConfig;
			break;
		case 1:
			result = configs.get(position - header);
			break;
		case 2:
			result = (ZConfig) stocker.get(position - configs.size() - header);
			break;
		case 3:
			result = defaultConfig;
			break;
		default:
			// Any position past the default row makes getItemType return -1 and ends up here.
			throw new	ApplicationBug("タイプ判定の戻り値が不正:" + position);
		}
		return result;
	}

	/**
	 * Configs rows (type 1) are styled as current, and header and stocker rows as not current. The
	 * default row (type 3) keeps its style unchanged.
	 */
	public final void applyStyleForType(int type, TextView target, ValidationReport report) {
		switch (type) {
		case 0:
			applyStyle(target, false, report);
			break;
		case 1:
			applyStyle(target, true, report);
			break;
		case 2:
			applyStyle(target, false, report);
			break;
		case 3:
			break;
		default:
			throw new	ApplicationBug("設定タイプ識別子が不正:" + type);
		}
	}

	public final void setItemSelectedListener(AdapterView.OnItemSelectedListener l) {
		itemSelectedListener = l;
	}

    /**
     * 一覧を出したダイアログと行の選択処理を渡す。行の上ボタンは行の選択と同じ処理をしてダイアログを閉じる。
     */
    public final void setDialog(AlertDialog dialog, DialogInterface.OnClickListener l) {
        listDialog = dialog;
        selectListener = l;
    }

    public final void onAdapterSelected(AdapterView view) {

	}

	/**
	 * The save is keyed by target's type name, so target must not be null.
	 */
	public final void deleteConfig(ZConfig target) {
		stocker.remove(target);
		stocker.remove_message(target);
        ConfigStore.getInstance(context.getApplicationContext()).saveStocker(target.getTypeName());
	}

    /**
     * Renames both the element found at that stocker index and target itself, in case they are
     * different objects, and then saves. A config that the stocker does not contain throws
     * ApplicationBug.
     */
    public final void renameConfig(ZConfig target, String name) {
		int index = stocker.indexOf(target);
		if (-1 == index) {
			throw new	ApplicationBug("更新する設定が存在しない");
		}
		else {
			((ZConfig) stocker.get(index)).set_name(name);
            target.set_name(name);
            ConfigStore.getInstance(context.getApplicationContext()).saveStocker(target.getTypeName());
		}
	}

    /**
     * Copies src into both target and the stocker element found for it, then saves under target's
     * type name. An unknown target throws before anything is copied.
     */
    public final void updateConfig(ZConfig target, ZConfig src) {
        int index = stocker.indexOf(target);

		if (-1 == index) {
			throw new	ApplicationBug("更新する設定が存在しない : " + target.getIdNameString());
		}

		ZConfig stocker_item = (ZConfig) stocker.get(index);
        target.copy_config(src);
        stocker_item.copy_config(src);

		ConfigStore.getInstance(context.getApplicationContext()).saveStocker(target.getTypeName());
	}

	/**
	 * Example with a header, 2 configs and 3 stocked items: position 0 is the header, 1 and 2 are
	 * configs, 3 to 5 are stocker rows, 6 is the default row, and 7 or higher gives -1.
	 */
	public final int getItemType(int position) {
		int offset = 0;
		if (null != headerConfig) {
			if (position == 0) {
				return 0; /* HEADER */
			}
			else {
				++offset;
			}
		}
		if (configs.size() + offset > position) {
            return	1; /* CONFIGS */
		} else if (configs.size() + offset <= position && stocker.size() + offset + configs.size() > position) {
			return 2; /* STOCKER */
		} else if (offset + stocker.size() + configs.size() == position) {
            return	3; /* DEFAULT */
		}
		return	-1; /* INVALID_CONFIG */
	}

    /**
     * Starts the name editor for a new item with no source config.
     */
    public final void resetEditing() {
        editor.config = null;
        editor.newItem = true;
        editor.beginEdit();
    }

    /**
     * Gives the config a new id from the stocker and inserts it at the front, so it becomes the
     * first stocker row. The stocker is then saved.
     */
    public final void addConfig(ZConfig config) {
		stocker.set_new_id(config);
		stocker.add(0, config);
		ConfigStore.getInstance(context.getApplicationContext()).saveStocker(config.getTypeName());
	}

    /**
     * Loads the scratch config, overwrites it with config's contents and saves it. headerConfig
     * was loaded once in the constructor and is not reassigned here.
     */
    public final void saveConfig(ZConfig config) {
        ZConfig store = ConfigStore.getInstance(context.getApplicationContext()).loadScratchConfig(defaultConfig);
        store.copy_config(config);
        ConfigStore.getInstance(context.getApplicationContext()).saveScratchConfig(store.getTypeName());
	}

    /**
     * Reverses getItemType's order, with separate branches for a present or absent header and a
     * set or null configs. A null config returns 0, and a non-null config that matches nothing
     * returns -1. Example: with a header and 2 configs, stocker item 1 maps to 1 + 2 + 1 = 4.
     */
    public final int indexOfConfig(ZConfig config) {
        int position = 0;
        if (null != config && null != headerConfig && null != configs) {
            if (headerConfig.equals(config)) {
                position = 0;
            } else {
                // indexOf by configs
                position = configs.indexOf(config);
                if (-1 != position) {
                    position = position + 1;
                } else {
                    position = stocker.indexOf(config);
                    if (-1 != position) {
                        position = position + configs.size() + 1;
                    } else if (defaultConfig.equals(config)) {
                        position = configs.size() + stocker.size() + 1;
                    }
                }
            }
        } else if (null != config && null == headerConfig && null != configs) {
            // indexOf by configs
            position = configs.indexOf(config);
            if (-1 != position) {
            } else {
                // indexOf to stocker
                position = stocker.indexOf(config);
                if (-1 != position) {
                    position = position + configs.size();
                } else if (defaultConfig.equals(config)) {
                    position = configs.size() + stocker.size();
                }
            }
        } else if (null != config && null != headerConfig && null == configs) {
            if (headerConfig.equals(config)) {
                position = 0;
            } else {
                // indexOf to stocker
                position = stocker.indexOf(config);
                if (-1 != position) {
                    position = position + 1;
                } else if (defaultConfig.equals(config)) {
                    position = stocker.size() + 1;
                }
            }
        } else if (null != config) {
            // indexOf to stocker
            position = stocker.indexOf(config);
            if (-1 != position) {
                // nothing
            } else if (defaultConfig.equals(config)) {
                position = stocker.size();
            }
        }
        return position;
    }

    /**
     * Checks the header, configs, stocker and default in that order, so a config that matches in
     * two places takes the first match. A null or unmatched config gives -1.
     */
    public final int typeOf(ZConfig config) {
        int type = -1;
        if (null != config) {
            if (null != headerConfig && headerConfig.equals(config)) {
                type = 0;
            } else if (null != configs && -1 != configs.indexOf(config)) {
                type = 1;
            } else if (null != stocker && -1 != stocker.indexOf(config)) {
                type = 2;
            } else if (defaultConfig.equals(config)) {
                type = 3;
            }
        }
        return type;
    }

    /**
     * Edits an existing config in place (newItem false). beginCopy below passes the same config
     * with newItem true.
     */
    public final void beginEdit(ZConfig config) {
        if (null == config) {
            throw new ApplicationBug("このメソッドを呼ぶならto_be_changedはnullではいけない");
        }
        editor.config = config;
        editor.newItem = false;
        editor.beginEdit();
    }

    public final void beginCopy(ZConfig config) {
        if (null == config) {
            throw new ApplicationBug("このメソッドを呼ぶならto_be_changedはnullではいけない");
        }
        editor.config = config;
        editor.newItem = true;
        editor.beginEdit();
    }

    @Override
    public final int getCount() {
		// Counts the header row, if there is one, and one trailing default row on top of both lists.
		return configs.size() + (null != headerConfig ? 1 : 0) + stocker.size() + 1;
	}

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Builds the full row for each kind. Header rows show a status and, when a listener exists
        // outside plain mode, the up button only. Configs rows are styled as current and show no
        // buttons. Stocker rows show both buttons under the same condition as header rows. The
        // default row shows only the icon and a fixed action title.
        View result = null;
        ZConfig config = null;
        ViewHolder vh = null;
        switch (getItemType(position)) {
            case 0:
                result = getItemView(position, convertView);
                vh = (ViewHolder) result.getTag();

                vh.icon.setVisibility(View.GONE);
                vh.separator.setVisibility(View.VISIBLE);
                if (null != this.listener) {
                    vh.downButton.setVisibility(View.INVISIBLE);
                    if (plainMode) {
                        vh.upButton.setVisibility(View.INVISIBLE);
                    } else {
                        vh.upButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    vh.upButton.setVisibility(View.INVISIBLE);
                    vh.downButton.setVisibility(View.INVISIBLE);
                }
                config = getConfig(position);
                ValidationReport report = config.createErrorReport();
                // For GATT V2 configs, when both the characteristic map and the report exist, the
                // report is narrowed to the map's keys before styling. The report must then be a
                // UuidValidationReport, or the cast throws.
                if (config instanceof ZGattConfig_V2) {
                    ZGattConfig_V2 gc = (ZGattConfig_V2)config;
                    if ((null != gc.getCharaMap()) && (null != report)) {
                        ((UuidValidationReport)report).applyFilter(gc.getCharaMap().keySet());
                    }
                }
                applyStyle(vh.status, false, report);
                vh.title.setText(config.getName());
                break;
            case 1:
                result = getItemView(position, convertView);
                config = getConfig(position);
                vh = (ViewHolder) result.getTag();
                vh.icon.setVisibility(View.GONE);
                vh.separator.setVisibility(View.VISIBLE);
                vh.upButton.setVisibility(View.INVISIBLE);
                vh.downButton.setVisibility(View.INVISIBLE);
                report = config.createErrorReport();
                applyStyle(vh.status, true, report);
                vh.title.setText(config.getName());
                break;
            case 2:
                result = getItemView(position, convertView);
                vh = (ViewHolder) result.getTag();
                vh.icon.setVisibility(View.GONE);
                vh.separator.setVisibility(View.VISIBLE);

                if (null != listener
                        && !plainMode) {
                    vh.upButton.setVisibility(View.VISIBLE);
                    vh.downButton.setVisibility(View.VISIBLE);
                } else {
                    vh.upButton.setVisibility(View.INVISIBLE);
                    vh.downButton.setVisibility(View.INVISIBLE);
                }
                config = getConfig(position);
                report = config.createErrorReport();
                if (config instanceof ZGattConfig_V2) {
                    ZGattConfig_V2 gc = (ZGattConfig_V2)config;
                    if ((null != gc.getCharaMap()) && (null != report)) {
                        ((UuidValidationReport)report).applyFilter(gc.getCharaMap().keySet());
                    }
                }
                applyStyle(vh.status, false, report);
                vh.title.setText(config.getName());
                break;

            // The default row never calls getConfig, so its title comes from a resource string and
            // not from defaultConfig's name.
            case 3:
                result = getItemView(position, convertView);
                vh = (ViewHolder) result.getTag();
                vh.icon.setVisibility(View.VISIBLE);
                vh.separator.setVisibility(View.INVISIBLE);
                vh.upButton.setVisibility(View.INVISIBLE);
                vh.downButton.setVisibility(View.INVISIBLE);
                vh.title.setText(resources.getString(R.string.set_action_config_list_action_name));
                break;

            default:
                throw new ApplicationBug("タイプ判定の戻り値が不正");
        }

        return result;
    }

    @Override
    public final Object getItem(int position) {
		return getConfig(position);
	}

    @Override
    public final long getItemId(int position) {
		// Uses the config's own id, so a position past the default row throws from getConfig.
		return getConfig(position).getId();
	}

	/**
	 * アイテム種別取得 <br />
     * スピナーのタイプ判定を返す。<br />
	 * @param position 対象のアイテムのインデクス
	 * @return アイテム種別
	 */
    @Override
    public int getItemViewType(int position) {
		return getItemType(position);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		TextView view = null;
		// Plain mode shows every valid row as bare text with the config's name. This includes the
		// default row, whose name here comes from defaultConfig. Other modes reuse the drop-down
		// row.
		if (plainMode) {
			switch (getItemType(position)) {
			case 0:
			case 1:
			case 2:
			case 3:
                ZConfig config = getConfig(position);
				if (null == convertView) {
					view = (TextView) inflater.inflate(R.layout.action_config_spinner_list_item, null);
					result = view;
				} else {
					view = (TextView) convertView;
					result = convertView;
				}
				view.setText(config.getName());
				break;
			default:
				throw new	ApplicationBug("タイプ判定の戻り値が不正");
			}
		} else {
            result = getDropDownView(position, convertView, parent);
        }

        return result;
    }

	@Override
	public final int getViewTypeCount() {
		return 1;
	}

    /**
     * 削除確認ダイアログを表示する。
     * @param target 対象の設定
     */
    public final void showDeleteDialog(ZConfig target) {
        // The dialog is shared, so the positive button deletes whatever target holds when it is
        // pressed.
        deleteDialog.target = target;
        deleteDialog.dialog.show();
    }

    Context context = null;
	Resources resources = null;
	private LayoutInflater inflater = null;
	ZConfigStocker stocker = null;
    ZConfig defaultConfig = null;
	ConfigActionListener listener = null;

	private ConfigItemClickListener clickListener = null;
	AdapterView.OnItemSelectedListener itemSelectedListener = null;
    DialogInterface.OnClickListener selectListener = null;

    AlertDialog listDialog = null;

    protected List<ZConfig> configs = null;

	private boolean plainMode = false;
    private NameInputDialog editor = null;
    ConfirmDeleteDialog deleteDialog = null;
    /**
     * Fixed at construction. Null means there is no header row, and every position calculation
     * checks for that.
     */
    private final ZConfig headerConfig;
}
