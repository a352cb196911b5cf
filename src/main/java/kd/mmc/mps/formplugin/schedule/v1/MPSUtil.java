/*
 * Helpers that run two background MPS calculations, schedule sequence and online time, each
 * tracked by a calculation log. reloadDatas gathers the org, the work-centre set and the earliest
 * and latest schedule dates of the selected plans. createNewLog saves a numbered log, and the
 * arguments are written to Redis as JSON under a key that holds the log id, which is also passed
 * to startCalc in mpscmm/msplan. pollingStatus then re-reads the log status until it reaches "A"
 * or "B" or about 120 seconds pass. checkResult turns that status into a notification.
 */
package kd.mmc.mps.formplugin.schedule.v1;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mps.formplugin.schedule.MpsSchedulePlanListPlugin;

/**
 * 排产和上线时间的重载操作的后台业务功能实现帮助类
 * 
 */
public class MPSUtil
{
	/**
	 * 启动排产计算流程
	 * 
	 * @param idList
	 *            排产计划id
	 * @param planprogram
	 *            排产方案，如果null，则不执行
	 */
	@SuppressWarnings("unchecked")
	public static void startSortCalc(IFormView view, List<Long> idList, Boolean lockIsCalc, DynamicObject planprogram)
	{
		// The plans are reloaded even when planprogram is null, and in that case only the tip is
		// shown.
		Object[] datas = reloadDatas(idList);
		Long orgId = (Long) datas[0];
		Set<?> workCenters = (Set<?>) datas[1];
		Long from = (Long) datas[2];
		Long to = (Long) datas[3];
		if (planprogram != null)
		{
			try
			{
				view.showLoading(new LocaleString(ResManager.loadKDString("排产顺序表计算进行中，请稍等。",
						"MpsScheduleSummaryPlugin__1", "mmc-mps-formplugin")));
				DynamicObject calculateLog = createNewLog(planprogram, orgId,
						view.getFormShowParameter().getFormName(), "mps_scheduleplan_pre");

				// The payload holds four elements: work centres, from, to and lockIsCalc.
				// startTimeCalc writes a three-element payload under the same key suffix.
				getJedis().set("mpscalc-" + calculateLog.getLong("id") + "mps_scheduleplan_pre_args",
						JSON.toJSONString(new Object[] { workCenters, from, to, lockIsCalc }));
				long logid = calculateLog.getLong("id");
				DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc",
						new Object[] { logid, null, orgId, "", "mps_scheduleplan_pre",
								view.getFormShowParameter().getFormName(), "mrp_caculate_log" });
				// This blocks the caller, with the loading mask showing, for up to about two
				// minutes.
				String status = pollingStatus(logid);
				checkResult(view, status,
						ResManager.loadKDString("排产顺序表计算完成。", "MpsScheduleSummaryPlugin__3",
								"mmc-mps-formplugin"),
						ResManager.loadKDString("排产顺序表计算失败！请查看计算日志进行分析",
								"MpsScheduleSummaryPlugin__2", "mmc-mps-formplugin"),
						ResManager.loadKDString("错误的计算结束状态（%s）。",
								"MpsScheduleSummaryPlugin__4", "mmc-mps-formplugin"));
			}
			finally
			{
				view.hideLoading();
			}
		}
		else
		{
			view.showTipNotification(ResManager.loadKDString("当前生产组织没有审核可用的默认排产计划方案。",
					"MpsScheduleSummaryPlugin__5", "mmc-mps-formplugin"));
		}
	}

	// 轮询计算状态，直到成功、失败或超时
	public static String pollingStatus(long calculateLogId)
	{
		Date beginTime = TimeServiceHelper.now();
		Date endTime = TimeServiceHelper.now();
		try
		{
			while (true)
			{
				String status = queryStatus(calculateLogId);
				if ("B".equals(status))
				{
					return status;
				}
				else if ("A".equals(status))
				{
					return status;
				}
				else if (BigDecimal.valueOf(endTime.getTime()).subtract(BigDecimal.valueOf(beginTime.getTime()))
						.compareTo(new BigDecimal(120000)) >= 0)
				{
					return status;
				}
				Thread.sleep(1000);
				endTime = TimeServiceHelper.now();
			}
		}
		catch (Exception e)
		{
			throw new KDBizException(e.getMessage());
		}
	}

	// 根据计算日志id查询计算状态
	private static String queryStatus(long calculateLogId)
	{
		// The query reads only the status column of the single log with this id.
		DynamicObject calculateLog = ORM.create().queryOne("mrp_caculate_log", "id, calculatestatus",
				new QFilter[] { new QFilter("id", "=", calculateLogId) });
		return calculateLog.getString("calculatestatus");
	}

	/**
	 * 上线时间计算流程
	 * 
	 * @param idList
	 *            排产计划id
	 * @param planprogram
	 *            排产方案，如果null，则不执行
	 */
	@SuppressWarnings("unchecked")
	public static void startTimeCalc(IFormView view, List<Long> idList, DynamicObject planprogram)
	{
		Object[] datas = reloadDatas(idList);
		Long orgId = (Long) datas[0];
		Set<?> workCenters = (Set<?>) datas[1];
		Long from = (Long) datas[2];
		Long to = (Long) datas[3];
		if (planprogram != null)
		{
			try
			{
				view.showLoading(new LocaleString(ResManager.loadKDString("排产顺序表计算进行中，请稍等。",
						"MpsScheduleSummaryPlugin__1", "mmc-mps-formplugin")));
				DynamicObject calculateLog = createNewLog(planprogram, orgId,
						view.getFormShowParameter().getFormName(), "mps_genworktime");

				// The key suffix matches the one in startSortCalc, and only the log id and the
				// "mps_genworktime" menu name set this run apart.
				getJedis().set("mpscalc-" + calculateLog.getLong("id") + "mps_scheduleplan_pre_args",
						JSON.toJSONString(new Object[] { workCenters, from, to }));
				long logid = calculateLog.getLong("id");
				DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc",
						new Object[] { logid, null, orgId, "", "mps_genworktime",
								view.getFormShowParameter().getFormName(), "mrp_caculate_log" });
				// This reads the same id that was stored in logid above.
				String status = pollingStatus(calculateLog.getLong("id"));
				checkResult(view, status,
						ResManager.loadKDString("上线时间计算完成。", "MpsScheduleSummaryPlugin__6",
								"mmc-mps-formplugin"),
						ResManager.loadKDString("上线时间计算失败。请查看计算日志进行分析", "MpsScheduleSummaryPlugin__7",
								"mmc-mps-formplugin"),
						ResManager.loadKDString("错误的计算结束状态（%s）。",
								"MpsScheduleSummaryPlugin__4", "mmc-mps-formplugin"));
			}
			finally
			{
				view.hideLoading();
			}
		}
		else
		{
			view.showTipNotification(ResManager.loadKDString("当前生产组织没有审核可用的默认排产计划方案。",
					"MpsScheduleSummaryPlugin__5", "mmc-mps-formplugin"));
		}
	}

	// 检查计算结果
	private static void checkResult(IFormView view, String status,
			String successStr, String failedStr, String otherStr)
	{
		// "B" is reported with the failure text and "A" with the success text. Any other status,
		// such as one returned on timeout, fills the %s placeholder in otherStr.
		if ("B".equals(status))
		{
			view.showTipNotification(failedStr);
		}
		else if ("A".equals(status))
		{
			view.showTipNotification(successStr);
		}
		else
		{
			view.showTipNotification(String.format(otherStr, status));
		}
	}

	/**
	 * The method returns orgId, the work-centre set, and from and to as epoch milliseconds. With
	 * no matching rows, orgId is null, the set is empty, from stays Long.MAX_VALUE and to stays
	 * Long.MIN_VALUE.
	 */
	public static Object[] reloadDatas(Collection<?> idList)
	{
		Long orgId = null;
		Set<Long> workCenters = new HashSet<>(8);
		Long from = Long.MAX_VALUE;
		Long to = Long.MIN_VALUE;
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				MpsSchedulePlanListPlugin.class.getName(),
				"mps_scheduleplan", "workcentre, sheduledate, org,totalworkcenter",
				new QFilter[] { new QFilter("id", "in", idList) }, null))
		{
			while (ds.hasNext())
			{
				Row row = ds.next();
				// The org is taken only from the first row, so the selected plans are expected to
				// share one org.
				if (orgId == null)
				{
					orgId = row.getLong("org");
				}
				// A plan without a schedule date counts as now. For example, dates at 50 and 100
				// ms give from = 50 and to = 100.
				Long date = row.getDate("sheduledate") == null
						? new Date().getTime() : row.getDate("sheduledate").getTime();
				if (from > date)
				{
					from = date; 
				}
				if (to < date)
				{
					to = date;
				}
				workCenters.add(row.getLong("workcentre"));
			}
		}
		return new Object[] {orgId ,workCenters, from, to};
	}

	private static DynamicObject createNewLog(DynamicObject planprogram, Long orgId, String formName,
			String menuName)
	{
		DynamicObject caculateLog = ORM.create().newDynamicObject("mrp_caculate_log");
		Long id = ORM.create().genLongId("mrp_caculate_log");
		caculateLog.set("id", id);
		// The number is requested right after the id is set, so the code rule sees only the id and
		// none of the fields filled below.
		String number = CodeRuleServiceHelper.getNumber("mrp_caculate_log", caculateLog, orgId.toString());
		caculateLog.set("number", number);
		caculateLog.set("createorg", orgId);// 创建组织
		caculateLog.set("useorg", orgId);// 使用组织
		caculateLog.set("plantype", "MPS");
		caculateLog.set("plangram", planprogram.getLong("id"));
		caculateLog.set("programname", planprogram.getString("name"));
		caculateLog.set("programnumber", planprogram.getString("number"));
		caculateLog.set("plangramentity", "mps_proplanschdef");
		caculateLog.set("plandate", new Date());
		caculateLog.set("creator", RequestContext.get().getUserId());
		caculateLog.set("operatmode", formName);
		caculateLog.set("operatmodekey", menuName);
		caculateLog.set("calculatestatus", "D");
		caculateLog.set("startdate", new Date());
		caculateLog.set("ctrlstrategy", "7");
		caculateLog.set("isllc", Boolean.FALSE);
		caculateLog.set("isbomcheck", Boolean.FALSE);
		caculateLog.set("isallowdateinpast", Boolean.FALSE);
		caculateLog.set("iscommon", Boolean.FALSE);
		caculateLog.set("iscustomize", Boolean.FALSE);
		caculateLog.set("isselection", Boolean.FALSE);
		caculateLog.set("isnotsetup", Boolean.FALSE);
		caculateLog.set("runtype", "MPS");// 设置计算日志为mps类型
		// 编码规则未生成编码时以id作为编码
		if (number == null)
		{
			caculateLog.set("number", id);
		}
		// Saving here means the log row exists before startCalc runs and before pollingStatus
		// queries it by id.
		ORM.create().save(caculateLog);
		BaseDataServiceHelper.clearCache(caculateLog);
		return caculateLog;
	}

	public static JedisClient getJedis()
	{
		// A client is fetched from RedisFactory on every call, using the URL resolved by getUrl.
		return RedisFactory.getJedisClient(getUrl());
	}
	
	private static String getUrl()
	{
		// The MPS-specific sessionless cache property is tried first, then the default one. The
		// result is null if neither system property is set.
		String configKey = CacheConfigKeys.getSessionlessConfigKey("MPS");
		String url = System.getProperty(configKey);
		if (url == null)
		{
			configKey = CacheConfigKeys.getSessionlessConfigKey(null);
			url = System.getProperty(configKey);
		}
		return url;
	}
}
