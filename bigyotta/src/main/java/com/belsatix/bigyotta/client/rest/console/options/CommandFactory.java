/*
 * Maps each action flag name to its command class and creates a new instance through reflection on
 * every lookup. The ten keys match the ten option names in AppRunner's required group, so any flag
 * the parser accepts has an entry here.
 */
package com.belsatix.bigyotta.client.rest.console.options;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandFactory {

    private final static Logger logger = LoggerFactory.getLogger(CommandFactory.class);

    private static Map<String, Class<? extends Command>> commands = new ImmutableMap.Builder<String, Class<? extends Command>>()
            .put("invalidate", InvalidateCommand.class)
            .put("list", ListCommand.class)
            .put("createLocal", CreateLocalCommand.class)
            .put("createRemote", CreateRemoteCommand.class)
            .put("status", StatusCommand.class)
            .put("pause", PauseCommand.class)
            .put("resume", ResumeCommand.class)
            .put("reupload", ReuploadCommand.class)
            .put("dir", DirCommand.class)
            .put("checkUpdates", CheckUpdatesCommand.class)
            .build();

    public static Command getCommand(String option) {
        try {
            return commands.get(option).newInstance();
        } catch (InstantiationException | IllegalAccessException | IllegalStateException e) {
            logger.error("fail create option instance of " + option + "Option");
            return null;
        }
    }
}
