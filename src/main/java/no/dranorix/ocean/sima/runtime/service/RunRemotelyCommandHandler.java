/*
 * Command handler that finds a named workflow in a named workspace task, detaches it and submits
 * it to a compute service, optionally after loading service definitions from a configuration file.
 * run drives the sequence: locate the workflow and apply input values, load the configuration,
 * parse the optional callback URL and submit. It then registers a listener that downloads storage
 * tasks when the job ends, and polls until the remote side has assigned an external job id. With
 * wait set it then blocks until the job finishes and returns its result; otherwise it returns OK
 * once the job is known remotely.
 */
package no.dranorix.ocean.sima.runtime.service;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import no.marintek.sima.LocalNamedObject;
import no.marintek.sima.Named;
import no.marintek.sima.SIMAFactory;
import no.marintek.sima.SIMAWorkspace;
import no.marintek.sima.StorageTask;
import no.marintek.sima.compute.ComputeServicePlugin;
import no.marintek.sima.compute.SimaComputeService;
import no.marintek.sima.compute.run.ComputeServiceLink;
import no.marintek.sima.compute.run.SimaComputeJob;
import no.marintek.sima.compute.run.SimaComputeJobStatus;
import no.marintek.sima.compute.run.SimaComputeServiceLink;
import no.marintek.sima.model.utility.ListUtils;
import no.marintek.sima.model.utility.NamedObjectUtil;
import no.marintek.sima.model.utility.SIMAStatusException;
import no.marintek.sima.utils.StringUtil;
import no.marintek.sima.workflow.Workflow;
import no.marintek.sima.workflow.WorkflowTask;
import no.marintek.sima.workflow.run.WorkflowInputValues;
import no.dranorix.ocean.sima.command.util.BaseCommandHandler;
import no.dranorix.ocean.sima.command.util.ParameterHelp;
import no.dranorix.ocean.sima.json.io.JsonSignalItemExporter;
import no.dranorix.ocean.sima.runtime.service.config.ComputeServiceConfiguration;
import no.dranorix.ocean.sima.signals.signal.SignalItemContainer;
import no.dranorix.ocean.sima.signals.signal.SignalItemFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a workflow remotely using the configured compute services 
 * 
 * Options that can be passed are 
 * <ul>
 *   <li>Input overrides: Task variables and workflow input values may be overriden using the 
 *   
 *   <code>
 *   var=param
 *   </code>
 *   
 *   where <i>param</i> will be linked to a task variable named <i>var</i> and/or
 *   a workflow input named <i>var</i>.
 *   
 *   <li>An endpoint URL may be passed so as for the remote system to be able to communicate 
 *   (callback) with the client/caller application
 *   
 *   <code>clientEndpointUrl=url</code>
 *   
 *   <li>An endpoint security token may be passed so as to enable callback authentication
 *   
 *   <code>clientEndpointSecret=secret</code>
 *  
 *   <li>The ability to select a particular hpc system using the system name chosen when
 *   loading the compute service configuration file
 *  
 *   <code>computeService=systemName</code>
 *
 *   <li>The ability to load a configuration file from disk
 *   
 *   <code>config=configFile</code>
 *   
 </ul>
 * 
 */
public class RunRemotelyCommandHandler extends BaseCommandHandler {

	Logger logger = LoggerFactory.getLogger(RunRemotelyCommandHandler.class);
	
	/**
	 * Keys read from the parameter map; the same names appear in the help text, so the two stay in
	 * line.
	 */
	private String PARAMETER_COMPUTE_SERVICE_CONFIG = "config";
	private String PARAMETER_DOWNLOAD = "download";
	private String PARAMETER_WAIT = "wait";
	
	@Override
	public String getHelpText() {
		return "Run the workflow defined by the parameters";
	}
	
	@Override
	public Map<String, String> getParameterHelpText() {
		ParameterHelp help = new ParameterHelp();
		// Task and workflow are required. wait defaults to false and download to true, matching
		// the defaults applied in run.
		return help
				.addRequired("task", "Task name containing the workflow to be run")
				.addRequired("workflow", "Name of workflow to be run")
				.addOptional("input", StringUtil.writeString(this::parameterHelp))
				.addOptional(PARAMETER_COMPUTE_SERVICE_CONFIG, "Compute service configuration file")
				.addOptional("computeService", "Name of the compute service configuration to use for execution")
				.addOptional("clientEndpointUrl", "Endpoint URL to use when the workflow calls back to the caller application")
				.addOptional("clientEndpointSecret", "Authentication token when making use of the endpoint URL")
				.addOptional(PARAMETER_WAIT, "Block until the job is done", "false")
				.addOptional(PARAMETER_DOWNLOAD, "Automatically download all storage tasks (if change is detected)", "true")
				.build();
	}

	private void parameterHelp(PrintWriter pw) {
		pw.println("Enables override of task variables or workflow input values.");
		pw.println("Specified on the form Hs=2.0;Tp=12.0 where Hs and Tp are names of variables or workflow inputs.");
		pw.println("Variables will take precendence if duplicate names exist.");
		pw.println("It is also possible to specify more complex input by using the json string representation of SIMA signals.");
		// The example is produced by exporting a real signal container, so it shows the format the
		// exporter writes.
		pw.println("One example being wInput=" + jsonExample());
	}
	
	private String jsonExample() {
		// One container named container, holding a constant named number with the value 2.0 and
		// unit m.
		SignalItemContainer container = SignalItemFactory.createContainer("container");
		container.addSignal(SignalItemFactory.createConstant("number", 2.0, "m"));
		List<SignalItemContainer> items = Arrays.asList(container);		
		return toJson(items);
	}
	
	private String toJson(List<SignalItemContainer> items) {
		JsonSignalItemExporter exporter = new JsonSignalItemExporter();
		Map<String, String> properties = Collections.emptyMap();
		return StringUtil.removeSpaces(exporter.toJson(items, properties));
	}	
	
	
	@Override
	public IStatus run(Map<String, String> parameters, IProgressMonitor monitor) {

		Workflow workflow = findWorkflowToRun(parameters);
		
		/*
		 * Detach the workflow from the workspace before running it remotely
		 */
		ComputeServicePlugin.detachWorkflow(workflow);

		// Configuration is loaded before submission, so a service defined in the file can be
		// chosen by the computeService parameter.
		configureIfPresent(parameters);		

		String service = parameters.get("computeService");
		
		String urlString = parameters.get("clientEndpointUrl");
		URL clientEndpointUrl = null;
		String clientEndpointSecret = null;
		// The secret is only read when a URL is given and parses. A malformed URL is logged and
		// both values stay null, so the workflow is submitted without a callback.
		if (urlString != null) {
			try {
				clientEndpointUrl = new URL(urlString);
				clientEndpointSecret = parameters.get("clientEndpointSecret");
			} catch (MalformedURLException e) {
				logger.error("Could not create URL instance from string {}", urlString, e);
			}
		}
		
		boolean wait = getBoolean(parameters, PARAMETER_WAIT).orElse(false);
		
		SimaComputeJob job = ComputeServicePlugin.runWorkflow(workflow, service, clientEndpointUrl, clientEndpointSecret);
		
		boolean download = getBoolean(parameters, PARAMETER_DOWNLOAD).orElse(true);
		// The download listener is attached right after submission and before the polling below,
		// so it is attached even when run returns early from that loop.
		if (download) {
			downloadWhenDone(job, wait, monitor);
		}

		try {
			ComputeServiceLink computeLink = job.getComputeLink();
			// Polls every 5 seconds until the job has a compute link with an external id. It
			// leaves early with CANCEL_STATUS if the monitor is cancelled, or with the job's
			// result if the job ends before an id is assigned.
			while (computeLink == null || computeLink.getExternalJobId() == null) {
				if (monitor.isCanceled()) { 
					return Status.CANCEL_STATUS;
				}
				if (job.getResult() != null) {
					return job.getResult();
				}
				TimeUnit.SECONDS.sleep(5);
				computeLink = job.getComputeLink();
			}
		} catch(InterruptedException e) {
			logger.error(e.getMessage());
			// An interruption while sleeping is reported as a cancellation.
			return Status.CANCEL_STATUS;
		}
		
		// Without wait the command succeeds as soon as the remote id exists, while the job keeps
		// running.
		return wait ? join(job, monitor) : Status.OK_STATUS;
	}

	private IStatus join(Job job, IProgressMonitor monitor) {
		try {
			// A timeout of zero waits without limit. Cancelling the monitor ends the wait with
			// OperationCanceledException, which, like interruption, maps to CANCEL_STATUS.
			job.join(0, monitor);
			return job.getResult();
		} catch (OperationCanceledException | InterruptedException ex) {
			return Status.CANCEL_STATUS;
		}
	}
	
	/**
	 * Wait for the job to complete and then download the contents of all storage tasks
	 * 
	 * @param job
	 * @param wait If the containing command is to finish once all the work is done.
	 * @param monitor
	 */
	private void downloadWhenDone(SimaComputeJob job, boolean wait, IProgressMonitor monitor) {
		/*
		 * We download after the job has finished
		 */
		Collection<StorageTask> storageTasks = SIMAFactory.eINSTANCE.getWorkspace().getAllTasks(StorageTask.class);
		// The storage task list is taken once, before the job runs. If there are none there is
		// nothing to download, and no listener is added.
		if (storageTasks.isEmpty()) {
			return;
		}

		job.addJobChangeListener ( new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// Nothing is downloaded if the command was cancelled or the job never got a
				// compute link.
				if (monitor.isCanceled()) {
					return;
				}
				ComputeServiceLink link = job.getComputeLink();
				if (link == null) {
					return;
				}
				try {
					final SimaComputeJobStatus status = link.getStatus();


					// Downloads run for completed and failed jobs alike; any other status skips
					// them.
					if (status.equals(SimaComputeJobStatus.COMPLETED) || status.equals(SimaComputeJobStatus.FAILED) ) {
						for (StorageTask storageTask : storageTasks) {
							final Job downloadJob = link.download(storageTask);
							downloadJob.schedule();
							// With wait, each download is joined before the next is scheduled, so
							// they run one after another; otherwise all are scheduled at once.
							if (wait) {
								join(downloadJob, monitor);	
							}
						}
					}
				} catch (IOException | SimaComputeServiceLink.UnavailableWorkflowExecutionException e) {
					// IO and unavailable-execution failures are rethrown as SIMAStatusException
					// from inside the listener.
					throw new SIMAStatusException(
							"Unable to download shared tasks", e);
				}				
			}
		});
		
	}	

	private void configureIfPresent(Map<String, String> parameters) {
		getFile(parameters, PARAMETER_COMPUTE_SERVICE_CONFIG, false)
		.ifPresent(file -> {
			try {
				// Every service in the file is registered with the compute service plugin and
				// logged by its key. A null result registers nothing, and a read failure aborts
				// the command with SIMAStatusException.
				Map<String, SimaComputeService> services = ComputeServiceConfiguration.readComputeServiceList(file);
				if (services != null) {
					for (String serviceName : services.keySet()) {
						SimaComputeService service = services.get(serviceName);
						ComputeServicePlugin.addComputeService(service);
						logger.info("Configured HPC named \"{}\"", serviceName);
					}
				}
			} catch (IOException ex) {
				throw new SIMAStatusException("Unable to load configuration", ex);
			}
		});
	}

	private Workflow findWorkflowToRun(Map<String, String> parameters) {
		SIMAWorkspace workspace = SIMAFactory.eINSTANCE.getWorkspace();
		String taskName = parameters.get("task");
		WorkflowTask task = findTask(workspace, taskName);
		String workflowName = parameters.get("workflow");
		Workflow workflow = getWorkflow(taskName, task, workflowName);
		
		WorkflowInputValues inputValues = new WorkflowInputValues();
		// The input parameter, such as Hs=2.0;Tp=12.0, is parsed against the workflow that was
		// found.
		inputValues.setFromString(workflow, parameters.get("input"));
		
		return workflow;
	}

	private Workflow getWorkflow(String taskName, WorkflowTask task, String workflowName) {
		// Looks up the workflow by name among the task's children. On a miss, the exception lists
		// the workflow names present, joined with commas.
		Workflow workflow = NamedObjectUtil.findChildWithName(task, Workflow.class, workflowName);
		if (workflow != null) {
			return workflow;
		}
		// Error message
		String workflowsIn = ListUtils.toString(task.getWorkflows(), Named::getName, ",");	
		String message = "No workflow named " + workflowName + " found in " 
				+ taskName + ". Workflows present: " + workflowsIn;
		throw new IllegalArgumentException(message);
	}

	private WorkflowTask findTask(SIMAWorkspace workspace, String name) {
		
		// On a miss the message depends on the workspace: it either says there are no tasks or
		// lists the names of all tasks.
		WorkflowTask task = workspace.getTaskWatcher().get(name, WorkflowTask.class);
		if (task != null) { 
			return task;
		}
		// Exception handling
		if (workspace.getAllTasks().size() == 0) {
			throw new IllegalArgumentException(String.format(
					"A task named \"%1$s\" was not found in the workspace. The workspace has no tasks.", name ));
		}
		// Error message
		String taskNames = ListUtils.toString(workspace.getAllTasks(), LocalNamedObject::getName, ",");		
		throw new IllegalArgumentException(
				String.format("A task named \"%1$s\" was not found in the workspace. Available tasks are: %2$s", name, taskNames ));
	}

	@Override
	public String getLabel() {
		return "Run workflow remotely";
	}
}
