/*
 * Quartz job that reads a command name and a packed parameter string from its job data map, turns
 * the string into a key/value map and runs the command through CommandService. It then logs the
 * outcome by status: errors for failures, info for cancellation or success.
 */
package no.dranorix.ocean.sima.runtime.service;

import java.util.HashMap;
import java.util.Map;

import no.dranorix.ocean.sima.command.util.CommandArgument;
import no.dranorix.ocean.sima.command.util.CommandService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes a command identified by a command label using a series of
 * parameters provided in a string separated by '='. The next parameter starts after a ';'.
 */
public class ExecuteCommandJob implements Job {

	static final Logger log = LoggerFactory.getLogger(ExecuteCommandJob.class); 
	
	@Override
	public void execute(JobExecutionContext context)  throws JobExecutionException {
		
		final String commandName = context.getJobDetail().getJobDataMap().getString("sima.runtime.scheduler.command");
		final String parameterList = context.getJobDetail().getJobDataMap().getString("sima.runtime.scheduler.parameters");
		
		Map<String, String> parameters = new HashMap<>();
		// Entries without '=' are dropped and only the first '=' splits, so "Hs=2.0;f=a=b;x"
		// yields Hs→2.0 and f→"a=b", and "x" is ignored.
		final String[] entries = parameterList.split(";");
		for (String entry : entries) {
			final String[] keyValue = entry.split("=", 2);
			if (keyValue.length == 2) {
				parameters.put(keyValue[0], keyValue[1]);
			}
		}
		
		log.info("Running command \"{}\" as scheduled", commandName);
		CommandArgument commandArgs = new CommandArgument(commandName, parameters);
		
		IStatus status = CommandService.runCommand(commandArgs, new NullProgressMonitor());
		
		// A cancelled status is not OK, but it is logged at info rather than as an error.
		if (!status.isOK()) {
			if (status.getSeverity() != IStatus.CANCEL) {
				log.error("Could not complete command execution: {}", status.getMessage());
			}
			if (status.getSeverity() == IStatus.CANCEL) {
				log.info("Command execution was canceled: {}", status.getMessage()); 
			}
		} else {
			log.info("Command execution was \"{}\" completed successfully", status.getMessage());
		}
	}

}
