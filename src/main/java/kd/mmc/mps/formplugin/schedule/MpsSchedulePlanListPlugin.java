package kd.mmc.mps.formplugin.schedule;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 排产计划单列表插件
 */
public class MpsSchedulePlanListPlugin extends AbstractListPlugin {
}
