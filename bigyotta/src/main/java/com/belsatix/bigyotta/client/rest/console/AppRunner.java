/*
 * Spring Boot runs this runner once at startup with the raw arguments. It builds an option set
 * that has a required group of action flags, parses the arguments, and asks the command factory
 * for the handler that matches the selected flag. That handler then runs against the injected REST
 * handler. The group field is filled by getOptions and read by executeCommand, so the options must
 * be built before any command executes. Errors from parsing or from the command are caught, and
 * only their message is printed.
 */
package com.belsatix.bigyotta.client.rest.console;

import com.belsatix.bigyotta.client.rest.console.options.CommandFactory;
import com.belsatix.bigyotta.client.rest.console.service.RestApiHandler;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class AppRunner implements CommandLineRunner {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    RestApiHandler bigYottaService;

    /**
     * Assigned as a side effect of getOptions. After parsing, executeCommand reads which member of
     * this group was selected.
     */
    private OptionGroup uploadFileGroup;

    @Override
    public void run(String... args) {

        Options options = getOptions();
        CommandLine cmd = null;
        try {
            // Any exception from parsing or from the command lands in the catch below, which
            // prints only its message. An example is a NumberFormatException from a non-numeric
            // fileId.
            cmd = parseOptions(options, args);
            executeCommand(cmd);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    private void executeCommand(CommandLine cmd) {
        // getSelected returns the chosen option's key. Each option here has the same short and
        // long name, so the key equals one of the factory's map names, for example "pause".
        CommandFactory.getCommand(uploadFileGroup.getSelected()).execute(cmd, bigYottaService);
    }

    private CommandLine parseOptions(Options options, String[] args) throws Exception {
        CommandLine cmd = null;
        try {
            cmd = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            // Any parse failure prints the usage text before a generic exception is thrown for run
            // to report. Commons CLI reports a missing action flag, or two flags from the same
            // group, as parse failures.
            new HelpFormatter().printHelp("BigYottaConsole", options);
            throw new Exception("Fail to parse options");
        }
        return cmd;
    }

    private Options getOptions() {
        Options options = new Options();
        uploadFileGroup = new OptionGroup();
        // Required means parsing fails unless one flag of the group is given. Being a group means
        // no more than one may be given.
        uploadFileGroup.setRequired(true);
        Option uploadLocal = new Option("createLocal", "createLocal", false, "create local upload to uploads.example (require filepath)");
        uploadFileGroup.addOption(uploadLocal);
        Option uploadRemote = new Option("createRemote", "createRemote", false, "create local upload to uploads.example (require filepath)");
        uploadFileGroup.addOption(uploadRemote);
        Option list = new Option("list", "list", false, "print list current uploads");
        uploadFileGroup.addOption(list);
        Option status = new Option("status", "status", false, "status file upload (required id)");
        uploadFileGroup.addOption(status);
        Option delete = new Option("invalidate", "invalidate", false, "invalidate upload (required id)");
        uploadFileGroup.addOption(delete);
        Option pause = new Option("pause", "pause", false, "pause upload (required id)");
        uploadFileGroup.addOption(pause);
        Option resume = new Option("resume", "resume", false, "resume upload (required id)");
        uploadFileGroup.addOption(resume);
        Option reupload = new Option("reupload", "reupload", false, "reupload upload (required id)");
        uploadFileGroup.addOption(reupload);
        Option dir = new Option("dir", "dir", false, "print file list in directory (required filepath)");
        uploadFileGroup.addOption(dir);
        Option checkUpdates = new Option("checkUpdates", "checkUpdates", false, "check for updates");
        uploadFileGroup.addOption(checkUpdates);
        options.addOptionGroup(uploadFileGroup);


        // filepath and fileId sit outside the group, so the parser accepts them with any action.
        // Each command class decides which of them it reads.
        Option filePath = new Option("f", "filepath", true, "full path to file of directory");
        options.addOption(filePath);

        Option fileId = new Option("fileId", "fileId", true, "file id");
        options.addOption(fileId);
        return options;
    }
}
