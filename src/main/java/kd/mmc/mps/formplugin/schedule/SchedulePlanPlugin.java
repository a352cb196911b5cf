/*
 * Form plugin for editing a schedule plan. When a new record is created, it defaults the org to
 * the current request's org. When the startcaculate operation runs, it shows a loading mask and
 * builds an mrp_caculate_log record from the form's plan scheme, org and plan date. It numbers
 * that record by code rule and passes it to the mrp runner service. It then closes the form and
 * opens the log in a new main tab, and the mask is hidden whether or not those steps succeed.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 排产计划编辑
 */
public class SchedulePlanPlugin extends AbstractFormPlugin
{
	protected static final String ORG = "org";

	protected static final String PLANPROGRAM = "plangram";

	protected static final String START_CAL = "startcaculate";
	
	private static final String MRP_CACULATE_LOG = "mrp_caculate_log";

	@Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);

        // The org field starts as the current user's org, and createNewLog and beforeCalculate
        // later read it back as a DynamicObject.
        getModel().setValue(ORG, RequestContext.get().getOrgId());
    }

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);

		FormOperate op = (FormOperate) args.getSource();
		String key = op.getOperateKey();
		// Only the start-calculation operation is handled here, and every other operation key
		// passes through unchanged.
		if (START_CAL.equals(key))
		{
			getView()
					.showLoading(new LocaleString(ResManager.loadKDString("计算准备中，请稍等",
							"SchedulePlanPlugin_0", "mmc-mps-formplugin")));
			// The finally block hides the loading mask even when numbering, the service call or
			// opening the log throws.
			try
			{
				beforeCalculate(args);
			}
			finally
			{
				getView().hideLoading();
			}
		}
	}

	/**
	 * Builds a log record with a freshly generated id and fixed MPS defaults. It is saved, and its
	 * base-data cache cleared, only when number is non-null. Given null, as beforeCalculate does,
	 * it returns the record unsaved so the code rule can number it first.
	 */
	private DynamicObject createNewLog(String number)
	{
		// The plan scheme field must be filled, because its id, name and number are read below
		// without a null check.
		DynamicObject schedulingScheme = (DynamicObject) getModel().getValue(PLANPROGRAM);

		DynamicObject caculateLog = ORM.create().newDynamicObject(MRP_CACULATE_LOG);
		DynamicObject org = (DynamicObject) getModel().getValue(ORG);
		// The id is generated up front, so callers can read it through getLong("id") before any
		// save happens.
		Long id = ORM.create().genLongId(MRP_CACULATE_LOG);
		caculateLog.set("id", id);
		caculateLog.set("number", number);
		caculateLog.set("createorg", org);// 创建组织
		caculateLog.set("useorg", org);// 使用组织
		caculateLog.set("plantype", "MPS");
		caculateLog.set("plangram", schedulingScheme.getLong("id"));
		caculateLog.set("programname", schedulingScheme.getString("name"));
		caculateLog.set("programnumber", schedulingScheme.getString("number"));
		caculateLog.set("plangramentity", "mps_proplanschdef");
		caculateLog.set("plandate", getModel().getValue("plandate"));
		caculateLog.set("creator", RequestContext.get().getUserId());
		caculateLog.set("operatmode", getView().getFormShowParameter().getFormName());
		caculateLog.set("operatmodekey", getView().getFormShowParameter().getFormId());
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
		caculateLog.set("runtype", "MPS");

		if (number != null)
		{
			ORM.create().save(caculateLog);
			BaseDataServiceHelper.clearCache(caculateLog);
		}
		return caculateLog;
	}

	private void beforeCalculate(BeforeDoOperationEventArgs e)
	{
	    // The null number skips the save inside createNewLog, so here the record is only built and
	    // filled.
	    DynamicObject caculateLog = createNewLog(null);
	    
		DynamicObject org = (DynamicObject) getModel().getValue(ORG);
		// The code rule is given the log object itself plus the org's primary key as a string, so
		// the number can be generated before the record exists in the database.
		String number = CodeRuleServiceHelper.getNumber(
				MRP_CACULATE_LOG, caculateLog, org.getPkValue().toString());
		caculateLog.set("number", number);

		DispatchServiceHelper.invokeBizService("mmc", "mrp",
				"IMPSRunnerService", "run", new Object[] { caculateLog });
		// The log is opened by the id assigned in createNewLog.
		showLogForm(caculateLog.getLong("id"));
	}

	protected void showLogForm(long id)
	{
		// The plan form closes before the log form opens, so the user ends up on the log in edit
		// status in a new main tab. The id is passed both as the primary key and as a custom
		// parameter.
		getView().close();
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId(MRP_CACULATE_LOG);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setPkId(id);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("id", id);
		getView().showForm(formShowParameter);
	}
}
