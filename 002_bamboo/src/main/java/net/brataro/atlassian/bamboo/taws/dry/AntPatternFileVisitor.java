/*
 * Walks files under a root directory that a comma-separated list of patterns selects, and passes
 * each one to the subclass's visitFile. An entry naming an existing directory relative to the root
 * has its direct children visited. Any other entry is treated as an Ant include pattern scanned
 * from the root, honouring the default-excludes flag. The thread's interrupt status is checked
 * between entries, so a long list can be abandoned with InterruptedException.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AntPatternFileVisitor {
    private static final Logger log = LoggerFactory.getLogger(AntPatternFileVisitor.class);
    
    private File rootDirectory;
    /**
     * Defaults to true, so Ant's default excludes apply to pattern scans unless turned off. The
     * flag has no effect on directory entries.
     */
    private boolean useAntDefaultExcludes = true;

    protected AntPatternFileVisitor(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    public void useAntDefaultExcludes(boolean useAntDefaultExcludes) {
        this.useAntDefaultExcludes = useAntDefaultExcludes;
    }

    public boolean useAntDefaultExcludes() {
        return useAntDefaultExcludes;
    }

    public void visitFilesThatMatch(String patternsCsv) throws InterruptedException {
        String[] patterns = patternsCsv.split(",");
        for (String pattern : patterns) {
            // The interrupt check runs once per pattern, not once per file, and reading
            // isInterrupted leaves the flag set.
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException();

            String trimmedPattern = StringUtils.trimToEmpty(pattern);
            File patternFile = new File(rootDirectory, trimmedPattern);
            if (patternFile.isDirectory()) {
                log.debug("Pattern '" + trimmedPattern + "' resolves to directory, visiting files in directory: " + patternFile.getAbsolutePath());
                visitFilesInDirectory(patternFile);
            } else {
                log.debug("Pattern '" + trimmedPattern + "' resolves to file, assuming ant pattern processsing");
                visitFilesMatchingAntPattern(trimmedPattern);
            }
        }
    }

    private void visitFilesInDirectory(File patternFile) throws InterruptedException {
        // listFiles returns direct children only, subdirectories included, and all of them are
        // passed to visitFile. A null result visits nothing.
        File[] files = patternFile.listFiles();
        if (null != files)
            for (File file : files)
                visitFile(file);
    }

    private void visitFilesMatchingAntPattern(String trimmedPattern) throws InterruptedException {
        FileSet fileSet = new FileSet();
        fileSet.setDir(rootDirectory);
        fileSet.setDefaultexcludes(useAntDefaultExcludes);
        PatternSet.NameEntry include = fileSet.createInclude();
        include.setName(trimmedPattern);
        // A fresh Ant Project is created only to obtain the scanner. getIncludedFiles returns
        // paths relative to the root, so each is resolved against rootDirectory again before it is
        // visited.
        DirectoryScanner directoryScanner = fileSet.getDirectoryScanner(new Project());
        String[] matchedFiles = directoryScanner.getIncludedFiles();
        for (String matchedFile : matchedFiles)
            visitFile(new File(rootDirectory, matchedFile));
    }

    /**
     * Called once per match. No record of visited files is kept, so a file matched by two entries
     * is visited twice.
     */
    public abstract void visitFile(File file) throws InterruptedException;
}
