/*
 * Reads a cron expression, a command and its parameters from the configuration, and registers an
 * ExecuteCommandJob that carries the command and parameters in its job data. It then starts a
 * Quartz scheduler that fires the job on that cron schedule.
 */
package no.dranorix.ocean.sima.runtime.service;

import no.dranorix.ocean.sima.runtime.service.config.ApplicationConfiguration;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowExecutionScheduler {
	private static Logger logger = LoggerFactory.getLogger(WorkflowExecutionScheduler.class);
	
	static void configureSchedule(ApplicationConfiguration configuration) throws SchedulerException {
		SchedulerFactory sf = new StdSchedulerFactory();
		// StdSchedulerFactory builds the scheduler from Quartz's own properties, not from
		// ApplicationConfiguration.
		Scheduler scheduler = sf.getScheduler();

		String schedule = configuration.getProperty("sima.runtime.scheduler.cron");
		
		// define the job and tie it to the ExecuteCommandJob class
	    JobDetail job = JobBuilder.newJob(ExecuteCommandJob.class)
	        .withIdentity("job1", "group1")
	        .usingJobData("sima.runtime.scheduler.command", configuration.getProperty("sima.runtime.scheduler.command"))
	        .usingJobData("sima.runtime.scheduler.parameters", configuration.getProperty("sima.runtime.scheduler.parameters", ""))
	        .build();
	    
	    // An invalid expression makes cronSchedule throw before anything is scheduled.
	    CronScheduleBuilder cronSchedule = CronScheduleBuilder.cronSchedule(schedule);
	    logger.info("Scheduling a job to run {}", schedule);
	    // Trigger the job according to the configured cron schedule
	    Trigger trigger = TriggerBuilder.newTrigger()
	        .withIdentity("trigger1", "group1")
	        .withSchedule(cronSchedule)
	        .build();

	    // Tell quartz to schedule the job using our trigger
	    scheduler.scheduleJob(job, trigger);
	    // Triggers fire only once the scheduler is started, after the job is registered.
	    scheduler.start();
	}
}
