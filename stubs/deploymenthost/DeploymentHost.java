/*
 * Stand-in for the deployment host, which is not rebuilt here: an SSH server on Apache MINA SSHD that listens on
 * localhost port 22, accepts only the user and password given at its start, runs each exec command through /bin/sh
 * in the home folder given at its start, serves scp, and writes its host key as a "localhost" line to the given
 * known_hosts file.
 */
package deploymenthost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

public class DeploymentHost {

    public static SshServer start(String user, String password, File home, File knownHosts) throws IOException, GeneralSecurityException {
        home.mkdirs();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(22);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        sshd.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((channel, command) -> {
            String inHome = "cd '" + home.getAbsolutePath() + "' && " + command;
            return new ProcessShellFactory(inHome, "/bin/sh", "-c", inHome).createShell(channel);
        }).build());
        sshd.start();
        knownHosts.getParentFile().mkdirs();
        String hostKey = PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        Files.write(knownHosts.toPath(), Collections.singletonList("localhost " + hostKey), StandardCharsets.UTF_8);
        return sshd;
    }

    /**
     * Arguments: user, password, home folder, known_hosts file, then a command to run. The host stops when the
     * command ends, and the exit code is the command's.
     */
    public static void main(String[] args) throws Exception {
        SshServer sshd = start(args[0], args[1], new File(args[2]), new File(args[3]));
        int exitCode = new ProcessBuilder(Arrays.asList(args).subList(4, args.length)).inheritIO().start().waitFor();
        sshd.stop();
        System.exit(exitCode);
    }
}
