/*
 * Builds the text report for a scheduled task run from a counter of the three steps reached: data
 * module creation, export and mailing. advanceStep moves the counter on by one, and
 * completeAllSteps sets it past the last step. buildReport and describeStatus read the counter to
 * name the step that failed.
 */
package oz.scheduler.run;

import oz.scheduler.ServerInfo;
import oz.scheduler.task.ParsedTask;
import oz.scheduler.task.ScheduledTask;

class TaskReportBuilder {

	private static final String[] stepNames = new String[] {
		"Creating a scheduled data module file at OZ Server.",
		"Creating Export files.",
		"Sending a mail."
	};
	
	private static final int stepCount = stepNames.length;
	/**
	 * -1 means no step was reached; stepCount, which is 3, means every step succeeded.
	 */
	private int currentStep = -1;
	
	public TaskReportBuilder () {
	}
	
	public final void advanceStep () {
		currentStep++;
	}
	
	public final void completeAllSteps () {
		currentStep = stepCount;
	}
	
	public final String buildReport (ParsedTask task, String detail) {
		StringBuffer report = new StringBuffer();
		ServerInfo si = task.serverInfo;
		
		report.append("------------------------------------------------------------------\n");
		report.append("OZ Server Information : ");
		if ( si.getIsDaemon() ) {
			report.append(
						  "   IP : " + si.getIP() +
						  " , Port : " + si.getPortNo());
		} else {
			report.append("   URL : " + si.getURL());
		}
		 
		 report.append("\nScheduled Task ID : " + task.taskId);
		
		report.append("\n------------------------------------------------------------------\n\n");
		
		report.append("Message : " + describeStatus()).append("\n\n");
		
		// Only a fully completed run reports the detail alone, without any step lines.
		if ( currentStep == stepCount ) {
			report.append(detail);
		} else {
			try{
				// 스케줄러의 초기화 과정에서 예외가 발생한 경우 ScheduledTask로의 형변환에서
				// ClassCastException이 발생하며, 여기서는 무시되어도 되는 예외임.
				boolean isInitialized=((ScheduledTask)task).initialized;
				// Lists each step before currentStep as succeeded. For example, currentStep 2
				// lists data module creation and export, then names mailing as the failed step.
				// For an uninitialized ScheduledTask, step 0 is listed as the init step instead.
				for ( int i=0 ; i<currentStep ; i++ ) {
					if(task instanceof ScheduledTask){
						if(!isInitialized&&i==0){
							// 초기화 과정에서 실패하였을 경우, 보고서에 별도 표시
							report.append("** Success Step : ").append("Start scheduler init.");
						}else{
							report.append("** Success Step : ").append(stepNames[i]);
						}
					}
				}
			}catch(ClassCastException ce){
				// For a task that is not a ScheduledTask, the init line is repeated currentStep
				// times.
				for ( int i=0 ; i<currentStep ; i++ ) {
					// 초기화 과정에서 실패하였을 경우, 보고서에 별도 표시
					report.append("** Success Step : ").append("Start scheduler init.");
				}
			}
			
			// currentStep names the step that failed; before any step, the first one.
			report.append("\n** Fail Step    : ").append(stepNames[Math.max(currentStep, 0)]).append("\n\n");
			report.append("Detaild Message : \n\n");
			report.append(detail);
		}
		
		return report.toString();
	}
	
	public final String describeStatus () {
		// -1 and 0 both report plain failure, and any value from 3 up reports success.
		switch ( currentStep ) {
		case -1 :
		case 0 :
			return "Failed";
		case 1 :
			return "Exporting Failed";
		case 2 :
			return "Mailing Failed";
		default :
			return "Succeeded";	
		}
	}

}
