/*
 * Keeps one copy of a test project on disk and one open project in static fields, and shares them
 * across tests and fixture instances. A fresh copy is made only when the requested project, data
 * fixture class, symlink setting or clean key differ, or when the source test data changes. The
 * call order is setUp, then initProject, then openProject, which waits for the project model and
 * symbols before publishing the project and notifying dependent fixtures. tearDown disposes
 * per-test resources and, for CLEAN_EACH_TIME, closes and deletes the copy. Other helpers read
 * roots, scopes and resolve configurations, run builds and project tasks, and record step timings
 * per project.
 */
package com.jetbrains.cidr;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.impl.RunManagerImpl;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.ide.RecentProjectsManagerBase;
import com.intellij.ide.impl.OpenProjectTask;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.project.ex.ProjectEx;
import com.intellij.openapi.project.ex.ProjectManagerEx;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VFileProperty;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.impl.VirtualFilePointerTracker;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.platform.PlatformProjectOpenProcessor;
import com.intellij.platform.backend.workspace.VirtualFileUrls;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.task.ProjectTask;
import com.intellij.task.ProjectTaskManager;
import com.intellij.task.impl.ProjectTaskList;
import com.intellij.testFramework.EdtTestUtil;
import com.intellij.testFramework.HeavyPlatformTestCase;
import com.intellij.testFramework.IndexingTestUtil;
import com.intellij.testFramework.LightPlatformTestCase;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.testFramework.RunAll;
import com.intellij.testFramework.SdkLeakTracker;
import com.intellij.testFramework.TestApplicationManager;
import com.intellij.testFramework.TestDataProvider;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.testFramework.common.ThreadUtil;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.Consumer;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.Function;
import com.intellij.util.NotNullFunction;
import com.intellij.util.SmartList;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SortedList;
import com.intellij.util.io.PathKt;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.ui.EDT;
import com.intellij.util.ui.UIUtil;
import com.intellij.workspaceModel.ide.VirtualFileUrlManagerUtil;
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData;
import com.jetbrains.cidr.execution.CidrExecutableDataHolder;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.ExecutableData;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.execution.build.CidrBuildResult;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCVariant;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl;
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager;
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer;
import com.jetbrains.cidr.workspaceModelBridge.OCExcludeWorkspaceModelRootsBuilder;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.swing.JComponent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * BUILD_CONFIGURATION_TYPE is whatever a subclass resolves from a run configuration and can build
 * or clean. Extending Assert lets the helpers call assertions directly.
 */
public abstract class CidrProjectFixtureBase<BUILD_CONFIGURATION_TYPE> extends Assert implements CidrProjectDependentFixtureBase {
  private static final Logger LOG = Logger.getInstance("#" + CidrProjectFixtureBase.class.getPackage().getName());

  /**
   * Project user-data key for the ids of configurations already built. It is stored on the
   * Project, so it lasts exactly as long as the shared open project.
   */
  private static final Key<Set<String>> BUILT_CONFIGURATIONS = Key.create("BUILT_CONFIGURATIONS");

  /**
   * Snapshot of the SDK table taken in setUp. It is checked for leaks when this fixture is the
   * holder passed to closeProject.
   */
  private SdkLeakTracker myOldSdks;

  @NotNull
  protected final CidrTestDataFixture myTestDataFixture;
  /**
   * The default keeps the project across tests. getProjectInfo turns this option into
   * ProjectInfo.cleanKey.
   */
  private CleanProjectOption myCleanProjectOption = CleanProjectOption.DO_NOT_CLEAN;

  /**
   * Runs once at the end of the test run to close the project and log timings. It is registered in
   * the first initProject and reset by cleanupStatics.
   */
  private static volatile Runnable ourProjectCleanup;
  /**
   * True between setUp and tearDown. While it is false, any project opened elsewhere triggers a
   * full cleanup of the shared project, and the deferred cache cleanup in the close runnable picks
   * the project-dependent variant.
   */
  private static volatile boolean ourRunningFixture = false;

  /**
   * Identity of a shared project. equals and hashCode use testData, cleanKey, fixture class and
   * the symlink flag; the two relative path strings take part only through the directories
   * resolved from them into testData.
   */
  private static class ProjectInfo {
    String adjustedRelativeProjectPath;
    String adjustedRelativePathToCopy;
    ProjectTestData testData = new ProjectTestData();

    boolean isSymlinked;
    Class<? extends CidrTestDataFixture> testDataFixtureClass;
    Object cleanKey;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ProjectInfo info = (ProjectInfo)o;
      if (!Objects.equals(testData, info.testData)) return false;
      // Because cleanKey is null for DO_NOT_CLEAN, a fresh Object for CLEAN_EACH_TIME and the
      // class FQN for CLEAN_FOR_TESTCASE, two infos match always, never, or only within one test
      // class.
      if (!Objects.equals(cleanKey, info.cleanKey)) return false;
      if (!Objects.equals(testDataFixtureClass, info.testDataFixtureClass)) return false;
      if (isSymlinked != info.isSymlinked) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = testData.hashCode();
      result = 31 * result + Objects.hashCode(cleanKey);
      result = 31 * result + Objects.hashCode(testDataFixtureClass);
      result = 31 * result + (isSymlinked ? 1 : 0);
      return result;
    }

    @Override
    public String toString() {
      return "ProjectInfo{" +
             "adjustedRelativeProjectPath='" + adjustedRelativeProjectPath + '\'' +
             ", adjustedRelativePathToCopy='" + adjustedRelativePathToCopy + '\'' +
             ", testData=" + testData +
             ", isSymlinked=" + isSymlinked +
             ", cleanKey=" + cleanKey +
             '}';
    }
  }

  /**
   * The resolved source directories of a project. It is also the key of ourProjectTimingMap, so
   * equals and hashCode go through FileUtil.filesEqual and fileHashCode to follow the platform's
   * file name rules.
   */
  private static class ProjectTestData {
    File adjustedProjectDir;
    File projectDir;
    File dirToCopy;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ProjectTestData data = (ProjectTestData)o;

      if (!FileUtil.filesEqual(adjustedProjectDir, data.adjustedProjectDir)) return false;
      if (!FileUtil.filesEqual(dirToCopy, data.dirToCopy)) return false;
      if (!FileUtil.filesEqual(projectDir, data.projectDir)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = FileUtil.fileHashCode(adjustedProjectDir);
      result = 31 * result + FileUtil.fileHashCode(projectDir);
      result = 31 * result + FileUtil.fileHashCode(dirToCopy);
      return result;
    }

    @Override
    public String toString() {
      return "ProjectTestData{" +
             "adjustedProjectDir=" + adjustedProjectDir +
             ", projectDir=" + projectDir +
             ", dirToCopy=" + dirToCopy +
             '}';
    }
  }

  /**
   * Description of the project currently copied to disk. It is null after a cleanup; initProject
   * dereferences it only once ourProject is known to be non-null.
   */
  private static volatile ProjectInfo ourProjectInfo;

  /**
   * Taken from the fixture that last reinitialized the project and used by closeProject to close
   * ourProject.
   */
  private static volatile ThrowableConsumer<Project, Throwable> ourCloseProjectRunnable;
  /**
   * Extra cleanups appended on every reinitialization. They run and are cleared only when
   * closeProject runs with cleanup while a project is open.
   */
  private static final List<ThrowableRunnable<Throwable>> ourAdditionalProjectCleanUpRunnableList = new SmartList<>();

  /**
   * Timings per step name, kept in insertion order so the log lists steps in the order they first
   * ran.
   */
  private static class ProjectTiming {
    final Map<String, Step> steps = new LinkedHashMap<>();

    private static class Step {
      /**
       * first holds the duration of the first run and total the sum of all runs; -1 marks a step
       * that has not run yet.
       */
      long first = -1;
      long total = -1;
      int performedTimes = 0;
    }
  }

  private static final Map<ProjectTestData, ProjectTiming> ourProjectTimingMap = new HashMap<>();

  /**
   * Temporary root holding the copied test data; it is deleted from disk on cleanup.
   */
  private static volatile VirtualFile ourTestRoot;
  private static volatile VirtualFile ourProjectDir;
  private static volatile VirtualFile ourProjectFile;
  private static volatile Project ourProject;
  /**
   * Set by the VFS listener when files under the original test data change, which forces the next
   * initProject to copy again.
   */
  private static volatile boolean ourTestFilesChanged;
  private static volatile BulkFileListener ourTestFilesListener;
  /**
   * Created when a project opens and checked in closeProject to verify that virtual file pointers
   * were disposed.
   */
  private static volatile VirtualFilePointerTracker ourVirtualFilePointerTracker;

  /**
   * Per-instance flag that gates dependent-fixture notifications and every getProject call.
   */
  private boolean myInitProjectHasBeenCalled = false;
  /**
   * Reset by each initProject, so only the first open after it is timed as the "Opening" step.
   */
  private boolean myOpenProjectHasBeenCalledOnce = false;

  /**
   * Per-test disposable created in setUp and disposed on the EDT in tearDown; build log contents
   * are registered to it.
   */
  private Disposable myProjectDisposable;
  private String myCurrentTestClassFQN;

  protected String myCurrentTestName;

  /**
   * Maps each dependent fixture to the test that registered it. Insertion order is the order in
   * which they are notified; this fixture registers itself first in setUp.
   */
  protected final LinkedHashMap<CidrProjectDependentFixtureBase, String> myDependentFixtures = new LinkedHashMap<>();

  @NotNull
  protected OpenProjectTask openProjectOptions = OpenProjectTask.build();

  /**
   * The bits used here are IN_PROJECT 1, the extra content bit inside IN_CONTENT 3, and
   * IN_LIBRARIES 8. IN_CONTENT_AND_LIBRARIES 10 is 8|2. The base assertScope does not test
   * IN_CONTENT_SOURCES and IN_CONTENT_SOURCES_GENERATED; they reach assertScopeExt in the mask.
   */
  public static final int NOT_IN_SCOPE = 0;
  public static final int IN_PROJECT = 1;
  public static final int IN_CONTENT = 3;
  public static final int IN_CONTENT_SOURCES = 4;
  public static final int IN_LIBRARIES = 8;
  public static final int IN_CONTENT_SOURCES_GENERATED = 16;
  public static final int IN_CONTENT_AND_LIBRARIES = 10;

  public void setOpenProjectOptions(@NotNull OpenProjectTask openProjectOptions) {this.openProjectOptions = openProjectOptions;}

  public CidrProjectFixtureBase(@NotNull CidrTestDataFixture testDataFixture) {myTestDataFixture = testDataFixture;}

  public void setCleanProjectOption(@NotNull CleanProjectOption option) {
    myCleanProjectOption = option;
  }

  /**
   * The flag is set before anything can fail and is reset on failure, so the project-opened
   * listener keeps working after a failed setUp.
   */
  public void setUp(@NotNull String testClassFQN, @NotNull String testName) throws Exception {
    ourRunningFixture = true;
    try {
      myProjectDisposable = Disposer.newDisposable();
      myCurrentTestClassFQN = testClassFQN;
      myCurrentTestName = testName;
      // Removing itself first means a stale self-entry is not reported as a leftover, and the
      // later addProjectDependentFixture does not trip its duplicate assertion.
      myDependentFixtures.remove(this);
      // Entries still present were left by a previous test that did not unregister. They are
      // logged and dropped so they receive no callbacks in this test.
      if (!myDependentFixtures.isEmpty()) {
        LOG.warn("some of dependent fixtures were not removed by previous test: ");
        for (Map.Entry<CidrProjectDependentFixtureBase, String> entry : myDependentFixtures.entrySet()) {
          LOG.warn("  " + entry.getValue() + " => " + entry.getKey());
        }
        myDependentFixtures.clear();
      }
      addProjectDependentFixture(this);
      myOldSdks = new SdkLeakTracker();
    }
    catch (Exception e) {
      ourRunningFixture = false;
      throw e;
    }
  }
  
  /**
   * The flag is cleared first, so a close that happens from here on takes the project-dependent
   * cache cleanup branch.
   */
  public void tearDown() throws Exception {
    ourRunningFixture = false;
    EdtTestUtil.runInEdtAndWait(() -> Disposer.dispose(myProjectDisposable));
    if (myCleanProjectOption == CleanProjectOption.CLEAN_EACH_TIME) {
      closeProjectAndCleanup();
    }
    // Unsaved document edits are dropped so they do not carry over into the next test that reuses
    // the shared project.
    WriteAction.runAndWait(() -> ((FileDocumentManagerImpl)FileDocumentManager.getInstance()).dropAllUnsavedDocuments());
  }

  /**
   * Hook for subclasses to add allowed roots; the base adds none.
   */
  public void collectAllowedRoots(@NotNull List<? super String> result) {
  }

  public void addProjectDependentFixture(@NotNull CidrProjectDependentFixtureBase fixture) throws Exception {
    // put returns the previous value, so registering the same fixture twice fails this assertion.
    assertNull("dependent fixture already registered", myDependentFixtures.put(fixture, myCurrentTestName));
    // A fixture registered after the project is already open gets afterProjectOpened immediately,
    // the same callback earlier registrants got.
    if (myInitProjectHasBeenCalled && ourProject != null) {
      fixture.afterProjectOpened();
    }
  }

  public void removeProjectDependentFixture(@NotNull CidrProjectDependentFixtureBase fixture) throws Exception {
    // beforeProjectClosed is called before the registration check, so an unregistered fixture
    // still receives it and only then fails the assertion.
    if (myInitProjectHasBeenCalled && ourProject != null) {
      fixture.beforeProjectClosed();
    }
    assertNotNull("dependent fixture not found: " + fixture, myDependentFixtures.remove(fixture));
  }

  private static <R extends OCResolveConfiguration, B>
  void notifyDependentFixtures(boolean notifyOpen, @Nullable CidrProjectFixtureBase<B> holder) throws Exception {
    // Does nothing when no project is open, when the call is static with no holder, or when the
    // holder never ran initProject.
    if (ourProject == null || holder == null || !holder.myInitProjectHasBeenCalled) return;

    for (CidrProjectDependentFixtureBase each : holder.myDependentFixtures.keySet()) {
      if (notifyOpen) {
        each.afterProjectOpened();
      }
      else {
        each.beforeProjectClosed();
      }
    }
  }

  /**
   * The default hook does nothing; subclasses supply one that manages symbol tables.
   */
  @NotNull
  protected InitSymbolsHook createDefaultSymbolsHook() {
    return new NoSymbolsHook();
  }

  /**
   * Hook timed as the "waiting for symbols" step after the project model is ready; the base does
   * not wait.
   */
  protected void waitForSymbols(@NotNull Project project) {
  }

  public void initProject(@NotNull String relativeProjectPath) throws Exception {
    initProject(relativeProjectPath, null, true);
  }

  public void initProject(@NotNull String relativeProjectPath, @Nullable String relativeFilesToCopyPath, boolean openProject)
    throws Exception {
    initProject(new CidrTestProjectDescription(relativeProjectPath, relativeFilesToCopyPath, openProject));
  }

  public void initProject(@NotNull CidrTestProjectDescription projectDescription) throws Exception {
    initProject(projectDescription, createDefaultSymbolsHook());
  }

  /**
   * Callbacks that let a subclass take part in initProject. shouldReinitialize can force a fresh
   * copy, and setShouldBuildTablesInTests runs on every call. rebuildSymbolsIfNeeded runs only
   * when an open project is reused, beforeInitializing runs only before a fresh copy, and logStats
   * runs from the end-of-run cleanup.
   */
  interface InitSymbolsHook {
    @NotNull
    default String getDescription() {
      return "";
    }

    default void beforeInitializing() {
    }

    default boolean shouldReinitialize() {
      return false;
    }

    default void setShouldBuildTablesInTests() {
    }

    default void rebuildSymbolsIfNeeded(@NotNull Project project) {
    }

    default void logStats(@NotNull Logger logger) {
    }
  }

  private static class NoSymbolsHook implements InitSymbolsHook {
  }

  /**
   * Reuses the shared project when it matches, otherwise closes and deletes it, copies the test
   * data again and opens the new copy.
   */
  public void initProject(@NotNull CidrTestProjectDescription projectDescription, @NotNull InitSymbolsHook symbolsHook)
    throws Exception {
    LOG.debug("Initializing project. " + projectDescription + symbolsHook.getDescription());
    final ProjectInfo info = getProjectInfo(projectDescription.getRelativeProjectPath(), projectDescription.getRelativeFolderToCopy());
    boolean shouldReinitialize = false;

    // Short-circuiting means ourProjectInfo is read only when a project is open, and
    // projectChangedSomehow runs only when every cheaper check passed.
    if (   ourTestFilesChanged
        || ourProject == null
        || !ourProjectInfo.equals(info)
        || symbolsHook.shouldReinitialize()
        || projectChangedSomehow(ourProject)) {
      closeProjectAndCleanup();
      shouldReinitialize = true;
    }

    // Captured before the flag is set, so on the reuse path dependents get afterProjectOpened only
    // the first time this instance initializes, not on repeated calls in one test.
    final boolean wasAlreadyInitialized = myInitProjectHasBeenCalled;

    myInitProjectHasBeenCalled = true;
    myOpenProjectHasBeenCalledOnce = false;

    symbolsHook.setShouldBuildTablesInTests();

    if (!shouldReinitialize) {
      if (projectDescription.getOpenProject()) {
        if (!wasAlreadyInitialized) {
          notifyDependentFixtures(true, this);
        }

        symbolsHook.rebuildSymbolsIfNeeded(getProject());
      }
      else {
        // Reuse with openProject false closes the project without cleanup. The copied files and
        // ourProjectInfo stay, and because ourProject is then null, the next initProject copies
        // again.
        closeProject();
      }
      return;
    }

    // This must be set before measureTiming below, which keys its statistics by
    // ourProjectInfo.testData and would fail while it is null.
    ourProjectInfo = info;

    symbolsHook.beforeInitializing();

    // One-time setup per run: the cleanup is registered with the platform, and an
    // application-level listener closes the shared project whenever a project opens outside a
    // running fixture.
    if (ourProjectCleanup == null) {
      ourProjectCleanup = () -> {
        closeProject(null, true);
        logProjectTimings(symbolsHook);
      };

      PlatformTestUtil.registerProjectCleanup(ourProjectCleanup);

      ApplicationManager.getApplication().getMessageBus().connect().subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
        @Override
        public void projectOpened(@NotNull Project project) {
          if (!ourRunningFixture) {
            closeProjectAndCleanup();
          }
        }
      });
    }

    // Each reinitialization takes the close behavior of the fixture instance doing it.
    ourCloseProjectRunnable = getCloseProjectRunnable();

    // Appended to the static list, so runnables build up until a close with cleanup runs and
    // clears them.
    addProjectCleanUpRunnables(ourAdditionalProjectCleanUpRunnableList);

    try {
      measureTiming("Copy Test Data", () -> WriteAction.runAndWait(() -> {
        // The temporary directory is created, deleted and refreshed so that the VFS no longer
        // holds it, and copyTestData then fills a fresh location.
        File root = myTestDataFixture.createTempIODir(false);
        FileUtil.delete(root);
        LocalFileSystem.getInstance().refreshAndFindFileByIoFile(root);
        File adjustedProjectDir = new File(root, info.adjustedRelativePathToCopy);
        File copyDestination = adjustedProjectDir.getParentFile();
        // The copy goes into the parent of the adjusted directory, so the copied folder lands at
        // root/adjustedRelativePathToCopy.
        File projectDir = myTestDataFixture.copyTestData(info.testData.dirToCopy, copyDestination);
        // If the copy ended somewhere other than the expected adjusted directory, the returned
        // directory serves as both project dir and project file, and ourTestRoot is left unset.
        if (!projectDir.getCanonicalPath().equals(adjustedProjectDir.getCanonicalPath())) {
          ourProjectDir = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(projectDir);
          ourProjectFile = ourProjectDir;
        }
        else {
          afterTestDataCopied(copyDestination, adjustedProjectDir);

          ourTestRoot = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(root);
          assertNotNull("Test root not found: " + root, ourTestRoot);
          // The project dir comes from the adjusted path and the project file from the path as
          // given; with the base getAdjustedProjectDir the two are equal, so both resolve to the
          // same entry.
          ourProjectDir = ourTestRoot.findFileByRelativePath(info.adjustedRelativeProjectPath);
          ourProjectFile = ourTestRoot.findFileByRelativePath(projectDescription.getRelativeProjectPath());
          assertNotNull("Project dir not found at " + ourTestRoot + "/" + info.adjustedRelativeProjectPath, ourProjectDir);
          assertNotNull("Project file not found at " + ourTestRoot + "/" + projectDescription.getRelativeProjectPath(), ourProjectFile);
        }
        if (myTestDataFixture.isSymlinked()) {
          VirtualFile each;
          // Walks up from the project dir itself and stops at the first symlink or at the test
          // root. Reaching the root means no symlinked ancestor sits between them.
          for (each = ourProjectDir; each != null && !ourTestRoot.equals(each) && !each.is(VFileProperty.SYMLINK); each = each.getParent()) {
          }
          if (ourTestRoot.equals(each)) {
            fail("Project path should point at a symlink");
          }
        }
        // Installed once per application, after the first copy has set ourProjectInfo.
        initTestFilesListener();
      }));
    }
    catch (Throwable e) {
      // A failed copy clears all shared state before the error is rethrown, so the next
      // initProject starts over.
      closeProjectAndCleanup();
      ExceptionUtil.rethrow(e);
    }

    if (projectDescription.getOpenProject()) {
      // Passing true tells doOpenProject that this open is part of initialization.
      openProject(OpenProjectKind.AS_SPECIFIED_FILE, true);
    }

    // Runs queued EDT events so work posted during opening finishes before the test continues.
    if (EDT.isCurrentThreadEdt()) {
      PlatformTestUtil.dispatchAllInvocationEventsInIdeEventQueue();
    }
  }

  public boolean isProjectAlreadyOpened(@NotNull String relativeProjectPath, @Nullable String relativeFolderToCopy) {
    // With CLEAN_EACH_TIME this is never true, because every call builds a new clean key.
    return getProjectInfo(relativeProjectPath, relativeFolderToCopy).equals(ourProjectInfo);
  }

  @NotNull
  private ProjectInfo getProjectInfo(@NotNull String relativeProjectPath, @Nullable String relativeFolderToCopy) {
    final ProjectInfo info = new ProjectInfo();
    info.adjustedRelativeProjectPath = FileUtil.toSystemIndependentName(getAdjustedProjectDir(relativeProjectPath));
    // Without a separate folder to copy, the adjusted project path itself is copied.
    info.adjustedRelativePathToCopy = relativeFolderToCopy == null ? info.adjustedRelativeProjectPath : relativeFolderToCopy;

    info.testData.adjustedProjectDir = myTestDataFixture.getTestDataProjectsFile(info.adjustedRelativeProjectPath);
    info.testData.projectDir = myTestDataFixture.getTestDataProjectsFile(relativeProjectPath);
    info.testData.dirToCopy = myTestDataFixture.getTestDataProjectsFile(info.adjustedRelativePathToCopy);
    info.testDataFixtureClass = myTestDataFixture.getClass();
    info.isSymlinked = myTestDataFixture.isSymlinked();

    info.cleanKey = switch (myCleanProjectOption) {
      case DO_NOT_CLEAN -> null;
      case CLEAN_EACH_TIME -> new Object();
      case CLEAN_FOR_TESTCASE -> myCurrentTestClassFQN;
    };

    return info;
  }

  /**
   * Times the runnable and records the result in a finally block, so failed runs count too.
   * Example: runs of 200 ms and then 50 ms leave first 200, total 250 and performedTimes 2. It
   * needs ourProjectInfo to be set.
   */
  public static <T extends Throwable> void measureTiming(@NotNull String step, ThrowableRunnable<T> runnable) throws T {
    long before = System.currentTimeMillis();

    try {
      runnable.run();
    }
    finally {
      long time = System.currentTimeMillis() - before;
      final ProjectTiming timing = ourProjectTimingMap.computeIfAbsent(ourProjectInfo.testData, info -> new ProjectTiming());
      final ProjectTiming.Step stepTiming = timing.steps.computeIfAbsent(step, s -> new ProjectTiming.Step());

      if (stepTiming.first == -1) {
        stepTiming.total = time;
        stepTiming.first = time;
      }
      else {
        stepTiming.total += time;
      }

      stepTiming.performedTimes++;
    }
  }

  /**
   * Aggregates the timings of every step across all projects used in the run and logs the step
   * totals plus the ten projects with the largest total per step.
   */
  private static void logProjectTimings(@NotNull InitSymbolsHook hook) {
    hook.logStats(LOG);

    StringBuilder s = new StringBuilder();

    s.append("Unique project uses: ").append(ourProjectTimingMap.size()).append("\n");

    Map<String, ProjectTiming.Step> totalStepTimings = new LinkedHashMap<>();

    Map<String, List<Pair<ProjectTestData, ProjectTiming.Step>>> stepSortedProjects = new LinkedHashMap<>();

    for (Map.Entry<ProjectTestData, ProjectTiming> eachProjectWithTiming : ourProjectTimingMap.entrySet()) {
      int maxStepTimes = 0;
      for (Map.Entry<String, ProjectTiming.Step> eachStep : eachProjectWithTiming.getValue().steps.entrySet()) {
        ProjectTiming.Step stepTiming = eachStep.getValue();
        ProjectTiming.Step total = totalStepTimings.computeIfAbsent(eachStep.getKey(), key -> new ProjectTiming.Step());

        total.first += stepTiming.first;
        total.total += stepTiming.total;
        // Only projects that ran a step more than once add to the count. Example: projects that
        // ran it 1 and 3 times give 3, which is logged as extra calls.
        if (stepTiming.performedTimes > 1) {
          total.performedTimes += stepTiming.performedTimes;
        }

        maxStepTimes = Math.max(maxStepTimes, stepTiming.performedTimes);

        // The comparator orders by total time descending, so the first ten entries are the slowest
        // projects for that step.
        List<Pair<ProjectTestData, ProjectTiming.Step>> sortedProjects = stepSortedProjects.computeIfAbsent(
          eachStep.getKey(), key -> new SortedList<>((o1, o2) -> Long.compare(o2.second.total, o1.second.total)));

        sortedProjects.add(Pair.create(eachProjectWithTiming.getKey(), eachStep.getValue()));
      }
    }

    for (Map.Entry<String, ProjectTiming.Step> eachStep : totalStepTimings.entrySet()) {
      int topProjects = 10;
      s.append("Projects ").append(eachStep.getKey()).append("\n").
        append("\tfirst time: ").append(StringUtil.formatDuration(eachStep.getValue().first)).append("\n").
        append("\ttotal time: ").append(StringUtil.formatDuration(eachStep.getValue().total)).append("\n").
        append("\tNumber of extra times called: ").append(eachStep.getValue().performedTimes).append("\n").
        append("\tTop ").append(topProjects).append(" project repeatedly used: \n");

      for (Pair<ProjectTestData, ProjectTiming.Step> topProject : ContainerUtil.getFirstItems(stepSortedProjects.get(eachStep.getKey()), topProjects)) {
        s.append("\t\tTotal time: ").append(StringUtil.formatDuration(topProject.second.total)).append(", called ").append(topProject.second.performedTimes).
        append(" times: ").append(topProject.first.projectDir).append("\n");
      }
    }

    LOG.info(s.toString());
  }

  @NotNull
  protected String getAdjustedProjectDir(@NotNull String relativeProjectFilePath) {
    return relativeProjectFilePath;
  }

  /**
   * Extra trigger for reinitialization, checked only when every other check passed; the base never
   * forces it.
   */
  protected boolean projectChangedSomehow(@NotNull Project project) {
    return false;
  }

  /**
   * before forwards to after, so a change is caught from either event. isAncestor with strict true
   * ignores the dirToCopy directory itself and matches only paths under it. The watched tree is
   * the source test data, not the copy.
   */
  private static void initTestFilesListener() {
    if (ourTestFilesListener != null) {
      return;
    }
    MessageBus bus = ApplicationManager.getApplication().getMessageBus();
    bus.connect().subscribe(VirtualFileManager.VFS_CHANGES, (ourTestFilesListener = new BulkFileListener() {
      @Override
      public void before(@NotNull List<? extends VFileEvent> events) {
        after(events);
      }

      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        if (ourProjectInfo == null) return;
        for (VFileEvent each : events) {
          if (FileUtil.isAncestor(ourProjectInfo.testData.dirToCopy, new File(each.getPath()), true)) {
            ourTestFilesChanged = true;
            return;
          }
        }
      }
    }));
  }

  /**
   * Closes with cleanup: the copied files are deleted and every static path and info field is
   * cleared.
   */
  public void closeProjectAndCleanup() {
    closeProject(this, true);
  }

  public final void openProject() throws Exception {
    openProject(false);
  }

  public final void openProject(boolean forceOpenAsExistingDotIdeaProject) throws Exception {
    openProject(forceOpenAsExistingDotIdeaProject ? OpenProjectKind.AS_DOT_IDEA : OpenProjectKind.AS_SPECIFIED_FILE);
  }

  public enum OpenProjectKind {
    AS_SPECIFIED_FILE,
    AS_DOT_IDEA,
    AS_RECENT,
    AS_DIRECTORY
  }

  public final void openProject(OpenProjectKind openProjectKind) throws Exception {
    openProject(openProjectKind, false);
  }

  /**
   * initProject must have run and no shared project may be open. The list of open projects taken
   * before opening lets a failure close only the projects this attempt opened.
   */
  public final void openProject(OpenProjectKind openProjectKind, boolean isInitProject) throws Exception {
    checkInitProjectCalled();
    assertNull("Project is already open; close it before opening another one.", ourProject);

    final List<Project> before = List.of(ProjectManager.getInstance().getOpenProjects());
    try {
      Ref<Project> project = new Ref<>();
      ThrowableRunnable<Exception> openingRunnable = () -> {
        // AS_DOT_IDEA, AS_RECENT and AS_DIRECTORY open the project dir through platform entry
        // points; AS_SPECIFIED_FILE opens the project file through the subclass's doOpenProject.
        if (openProjectKind == OpenProjectKind.AS_DOT_IDEA) {
          project.set(PlatformProjectOpenProcessor.getInstance().doOpenProject(ourProjectDir, null, true));
        }
        else if (openProjectKind == OpenProjectKind.AS_RECENT) {
          project.set(RecentProjectsManagerBase.getInstanceEx()
                        .openProjectSync(Path.of(ourProjectDir.getPath()), OpenProjectTask.build()));
        }
        else if (openProjectKind == OpenProjectKind.AS_DIRECTORY) {
          project.set(ProjectUtil.openOrImport(ourProjectDir.getPath(), null, true));
        }
        else {
          project.set(doOpenProject(ourProjectFile, isInitProject));
        }
      };

      if (myOpenProjectHasBeenCalledOnce) {
        openingRunnable.run();
      }
      else {
        myOpenProjectHasBeenCalledOnce = true;
        measureTiming("Opening", openingRunnable);
      }

      // Both waits are timed on every open, unlike the "Opening" step.
      measureTiming("waiting for project model", () -> waitForProjectModel(project.get()));
      measureTiming("waiting for symbols", () -> waitForSymbols(project.get()));

      // The pointer tracker is created and the project is published on the EDT. Dependent fixtures
      // are notified as part of setProject.
      ApplicationManager.getApplication().invokeAndWait(() -> {
        ourVirtualFilePointerTracker = new VirtualFilePointerTracker();
        try {
          setProject(this, project.get());
        }
        catch (Exception e) {
          ExceptionUtil.rethrow(e);
        }
      });
    }
    catch (Exception e) {
      // Cleanup happens only if the project was never published. Projects opened during this
      // attempt, except the default one, are force-closed; their close failures are printed and
      // the original exception is rethrown.
      if (ourProject == null) {
        final List<Project> after = new ArrayList<>(Arrays.asList(ProjectManager.getInstance().getOpenProjects()));
        after.removeAll(before);

        for (Project eachHanging : after) {
          if (eachHanging.isDefault()) {
            continue;
          }

          try {
            PlatformTestUtil.forceCloseProjectWithoutSaving(eachHanging);
          }
          catch (Throwable closeException) {
            closeException.printStackTrace();
          }
        }
      }

      throw e;
    }

    // Subclass hook that runs only after a successful open.
    checkProjectOpenedCorrectly();
  }

  @NotNull
  protected abstract Project doOpenProject(@NotNull final VirtualFile projectFile, boolean isInitProject) throws Exception;

  protected void checkProjectOpenedCorrectly() {
  }

  /**
   * Runs the registered cleanup at most once and clears it, so a later initProject registers it
   * again.
   */
  public static void cleanupStatics() {
    if (ourProjectCleanup != null) {
      ourProjectCleanup.run();
      ourProjectCleanup = null;
    }
  }

  /**
   * Closes without cleanup, keeping the copied files and ourProjectInfo on disk.
   */
  public final void closeProject() {
    closeProject(this, false);
  }

  /**
   * Builds an ordered list of steps and runs them with RunAll, which runs every step even when an
   * earlier one fails. When holder is null, as in the end-of-run cleanup, dependents are not
   * notified and SDK leaks are not checked.
   */
  public static <B> void closeProject(@Nullable CidrProjectFixtureBase<B> holder, boolean cleanup) {
    List<ThrowableRunnable<?>> actions = new ArrayList<>();
    
    if (ourProject != null) {
      actions.add(() -> LOG.debug("Cleaning test project"));

      if (cleanup) {
        // The extra cleanups run first, while the project is still open, because they read
        // getProject.
        actions.addAll(ourAdditionalProjectCleanUpRunnableList);
        ourAdditionalProjectCleanUpRunnableList.clear();
      }

      actions.add(() -> EdtTestUtil.runInEdtAndWait(() -> notifyDependentFixtures(false, holder)));
      actions.add(() -> EdtTestUtil.runInEdtAndWait(() -> TestApplicationManager.getInstance().setDataProvider(null)));
      actions.add(() -> EdtTestUtil.runInEdtAndWait(() -> ourCloseProjectRunnable.consume(ourProject)));
      actions.add(() -> EdtTestUtil.runInEdtAndWait(() -> ourVirtualFilePointerTracker.assertPointersAreDisposed()));
      actions.add(() -> EdtTestUtil.runInEdtAndWait(() -> {
        // setProject(null) also calls notifyDependentFixtures, which does nothing here because
        // ourProject is already null.
        setProject(holder, null);
        LightPlatformTestCase.checkEditorsReleased();
        if (holder != null) holder.myOldSdks.checkForJdkTableLeaks();
      }));
      actions.add(() -> LOG.debug("Cleaned test project"));
    }

    // This step is always added but does its work only for cleanup, deleting the copied tree and
    // clearing the static state that initProject compares against.
    actions.add(() -> {
      LOG.debug("Cleaning test resources");
      if (cleanup) {
        if (ourTestRoot != null && ourTestRoot.isValid()) {
          WriteAction.runAndWait(() -> {
            FileUtil.delete(new File(ourTestRoot.getPath()));
            ourTestRoot.refresh(false, false);
          });
        }
        ourVirtualFilePointerTracker = null;
        ourProjectInfo = null;
        ourTestRoot = null;
        ourProjectDir = null;
        ourProjectFile = null;
        ourTestFilesChanged = false;
      }
    });
    new RunAll(actions).run();
  }
  
  @NotNull
  protected ThrowableConsumer<Project, Throwable> getCloseProjectRunnable() {
    // Force-closes the project, then clears caches later on the EDT in non-modal state. Whether
    // project-dependent or application caches are cleared depends on ourRunningFixture at that
    // moment.
    return project -> {
      ProjectManagerEx.getInstanceEx().forceCloseProject(project);
      ApplicationManager.getApplication().invokeLater(
        () -> {
          if (!ourRunningFixture) {
            HeavyPlatformTestCase.cleanupProjectDependentCaches(project);
          } else {
            HeavyPlatformTestCase.cleanupApplicationCaches(project);
          }
        }, 
        ModalityState.nonModal());
    };
  }
  
  protected void addProjectCleanUpRunnables(List<ThrowableRunnable<Throwable>> list) {
    // Deletes the state file of an OCWorkspaceImpl while the project is still open.
    list.add(() -> {
      if (isProjectOpened()) {
        final OCWorkspace workspace = OCWorkspace.getInstance(getProject());
        if (workspace instanceof OCWorkspaceImpl) {
          PathKt.delete(((OCWorkspaceImpl)workspace).getStateFile());
        }
      }
    });
  }

  public final void saveAndCloseProject() {
    saveProject();
    closeProject();
  }

  /**
   * Saves all documents and then the project on the EDT; the project must be open.
   */
  public void saveProject() {
    EdtTestUtil.runInEdtAndWait(() -> {
      FileDocumentManager.getInstance().saveAllDocuments();
      PlatformTestUtil.saveProject(getProject(), true);
    });
  }

  /**
   * Called only when the copy landed at the expected adjusted directory, before the VFS lookups of
   * the test root.
   */
  protected void afterTestDataCopied(@NotNull File copyDestination, @NotNull File adjustedProjectDir) throws Exception {
  }

  /**
   * Publishes or clears the shared project, records which tests used it, sets the test data
   * provider and notifies the holder's dependents.
   */
  private static <B> void setProject(@Nullable CidrProjectFixtureBase<B> holder, @Nullable Project project) throws Exception {
    ourProject = project;

    if (project != null && holder != null) {
      project.getName();

      if (project instanceof ProjectEx && !((ProjectEx) project).isLight()) {
        // The creation test name is written only once. Names of later tests are appended when not
        // already contained, ignoring case. Example: "A.t1" followed by "A.t2" gives "A.t1, A.t2".
        final String currentTestName = holder.myCurrentTestClassFQN + "." + holder.myCurrentTestName;

        String creationTestName = ((ProjectEx)project).getUserData(ProjectImpl.CREATION_TEST_NAME);
        if (creationTestName == null) {
          ((ProjectEx)project).putUserData(ProjectImpl.CREATION_TEST_NAME, currentTestName);
        }

        String usedInTestNames = ((ProjectEx)project).getUserData(ProjectImpl.USED_TEST_NAMES);
        if (usedInTestNames == null) {
          ((ProjectEx)project).putUserData(ProjectImpl.USED_TEST_NAMES, currentTestName);
        }
        else if (!StringUtil.containsIgnoreCase(usedInTestNames, currentTestName)) {
          ((ProjectEx)project).putUserData(ProjectImpl.USED_TEST_NAMES, usedInTestNames + ", " + currentTestName);
        }
      }
    }

    TestApplicationManager.getInstance().setDataProvider(project == null ? null : new TestDataProvider(project));

    notifyDependentFixtures(true, holder);
  }

  /**
   * The root is set only while copied test data exists, from initProject until cleanup.
   */
  @NotNull
  public VirtualFile getTestRoot() {
    return ourTestRoot;
  }

  @NotNull
  public File getTestIORoot() {
    return new File(getTestRootPath());
  }

  @NotNull
  public String getTestRootPath() {
    return ourTestRoot.getPath();
  }

  @NotNull
  public VirtualFile getProjectFile() {
    return ourProjectFile;
  }

  @NotNull
  public File getProjectIOFile() {
    return new File(getProjectFilePath());
  }

  @NotNull
  public String getProjectFilePath() {
    return ourProjectFile.getPath();
  }

  public VirtualFile getProjectDir() {
    return ourProjectDir;
  }

  @NotNull
  public Path getProjectIODir() {
    return Paths.get(getProjectDirPath());
  }

  @NotNull
  public String getProjectDirPath() {
    return ourProjectDir.getPath();
  }

  /**
   * Throws when initProject was never called for this instance, or when no project is open.
   */
  @NotNull
  public Project getProject() {
    checkInitProjectCalled();
    if (!isProjectOpened()) {
      throw new RuntimeException("Project is not opened.");
    }
    return ourProject;
  }

  @Nullable
  public Project getProjectUnchecked() {
    return ourProject;
  }

  public boolean isProjectOpened() {
    return ourProject != null;
  }
  

  public com.intellij.openapi.module.Module getModule() {
    return OCRootsSynchronizer.getInstance(getProject()).getModuleIfExists();
  }

  /**
   * Content root URLs of every module are converted to canonical file paths, in module order.
   */
  public List<String> getContentRootPaths() {
    List<String> result = new ArrayList<>();
    for (com.intellij.openapi.module.Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (String eachUrl : ModuleRootManager.getInstance(module).getContentRootUrls()) {
        result.add(FileUtil.toCanonicalPath((VfsUtilCore.urlToPath(eachUrl))));
      }
    }
    return result;
  }

  public List<VirtualFile> getContentRoots() {
    List<VirtualFile> result = new ArrayList<>();
    for (com.intellij.openapi.module.Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (VirtualFile file : ModuleRootManager.getInstance(module).getContentRoots()) {
        result.add(file);
      }
    }
    return result;
  }

  public List<String> getSourceRootPaths() {
    List<String> result = new ArrayList<>();
    for (com.intellij.openapi.module.Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (String eachUrl : ModuleRootManager.getInstance(module).getSourceRootUrls()) {
        result.add(FileUtil.toCanonicalPath((VfsUtilCore.urlToPath(eachUrl))));
      }
    }
    return result;
  }

  public List<VirtualFile> getSourceRoots() {
    List<VirtualFile> result = new ArrayList<>();
    for (com.intellij.openapi.module.Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (VirtualFile file : ModuleRootManager.getInstance(module).getSourceRoots()) {
        result.add(file);
      }
    }
    return result;
  }

  /**
   * Adds the sources excluded through the workspace model to the module exclude roots.
   */
  public List<String> getExcludeRootPaths() {
    List<String> result = new ArrayList<>();
    for (com.intellij.openapi.module.Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (String eachUrl : ModuleRootManager.getInstance(module).getExcludeRootUrls()) {
        result.add(FileUtil.toCanonicalPath((VfsUtilCore.urlToPath(eachUrl))));
      }
    }
    for (VirtualFileUrl excludedUrl : OCExcludeWorkspaceModelRootsBuilder.excludedSourceUrls(getProject())) {
      result.add(FileUtil.toCanonicalPath(VirtualFileUrlManagerUtil.toPath(excludedUrl).toString()));
    }
    return result;
  }

  public List<VirtualFile> getExcludeRoots() {
    List<VirtualFile> result = new ArrayList<>();
    for (com.intellij.openapi.module.Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (VirtualFile file : ModuleRootManager.getInstance(module).getExcludeRoots()) {
        result.add(file);
      }
    }
    // Excluded URLs that have no VirtualFile are skipped, so this list can be shorter than the
    // list of paths.
    for (VirtualFileUrl excludedUrl : OCExcludeWorkspaceModelRootsBuilder.excludedSourceUrls(getProject())) {
      VirtualFile virtualFile = VirtualFileUrls.getVirtualFile(excludedUrl);
      if (virtualFile != null) {
        result.add(virtualFile);
      }
    }
    return result;
  }

  /**
   * Only CLASSES roots of library order entries are collected.
   */
  public List<String> getLibraryRootPaths() {
    List<String> result = new ArrayList<>();
    for (com.intellij.openapi.module.Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (OrderEntry each : ModuleRootManager.getInstance(module).getOrderEntries()) {
        if (each instanceof LibraryOrderEntry) {
          for (String eachUrl : ((LibraryOrderEntry)each).getRootUrls(OrderRootType.CLASSES)) {
            result.add(FileUtil.toCanonicalPath((VfsUtilCore.urlToPath(eachUrl))));
          }
        }
      }
    }
    return result;
  }

  public List<VirtualFile> getLibraryRoots() {
    List<VirtualFile> result = new ArrayList<>();
    for (com.intellij.openapi.module.Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (OrderEntry each : ModuleRootManager.getInstance(module).getOrderEntries()) {
        if (each instanceof LibraryOrderEntry) {
          for (VirtualFile file : ((LibraryOrderEntry)each).getRootFiles(OrderRootType.CLASSES)) {
            result.add(file);
          }
        }
      }
    }
    return result;
  }

  @NotNull
  public OCWorkspace getWorkspace() {
    return OCWorkspace.getInstance(getProject());
  }

  private void checkInitProjectCalled() {
    if (!myInitProjectHasBeenCalled) {
      throw new RuntimeException("CidrProjectFixture.initProject has never been called for this test.");
    }
  }

  protected boolean isProjectInitialized() {
    return myInitProjectHasBeenCalled;
  }

  @NotNull
  public String getProjectSubPath(@NotNull String relativePath) {
    return FileUtil.toCanonicalPath(getProjectSubIOFile(relativePath).getPath());
  }

  /**
   * A null relative path returns the project dir itself, as the other sub-file helpers also do.
   */
  @NotNull
  public File getProjectSubIOFile(@Nullable String relativePath) {
    return relativePath == null ? new File(ourProjectDir.getPath()) : new File(ourProjectDir.getPath(), relativePath);
  }

  @NotNull
  public Path getProjectSubNIOPath(@Nullable String relativePath) {
    return relativePath == null ? getProjectIODir() : getProjectIODir().resolve(relativePath);
  }

  @NotNull
  public File findProjectSubIOFile(@Nullable String relativePath) {
    return getProjectSubIOFile(relativePath);
  }

  @Nullable
  public VirtualFile findProjectSubFile(@Nullable String relativePath) {
    return relativePath == null ? ourProjectDir : ourProjectDir.findFileByRelativePath(relativePath);
  }

  @NotNull
  public VirtualFile getProjectSubFile(@Nullable String relativePath) {
    VirtualFile result = findProjectSubFile(relativePath);
    assertNotNull("File not found: " + relativePath, result);
    return result;
  }

  @Nullable
  public PsiFile findProjectSubPsiFile(@Nullable String relativePath) {
    final VirtualFile file = findProjectSubFile(relativePath);
    // PSI is looked up under a read action; a missing file gives null instead of an error.
    return file == null ? null : ReadAction.compute(() -> PsiManager.getInstance(getProject()).findFile(file));
  }

  @Nullable
  public PsiDirectory findProjectSubPsiDirectory(@Nullable String relativePath) {
    final VirtualFile file = findProjectSubFile(relativePath);
    return file == null ? null : ReadAction.compute(() -> PsiManager.getInstance(getProject()).findDirectory(file));
  }

  @NotNull
  public PsiFile getProjectSubPsiFile(@Nullable String relativePath) {
    final PsiFile result = findProjectSubPsiFile(relativePath);
    assertNotNull("File not found: " + relativePath, result);
    return result;
  }

  @NotNull
  public PsiDirectory getProjectSubPsiDirectory(@Nullable String relativePath) {
    final PsiDirectory result = findProjectSubPsiDirectory(relativePath);
    assertNotNull("Dir not found: " + relativePath, result);
    return result;
  }

  @NotNull
  public com.intellij.openapi.module.Module findModuleForFile(@NotNull String fileName) {
    final VirtualFile file = findProjectSubFile(fileName);
    assertNotNull(file);
    return findModuleForFile(file);
  }

  /**
   * Resolves the module under a read action and asserts that one exists.
   */
  @NotNull
  public com.intellij.openapi.module.Module findModuleForFile(@NotNull VirtualFile file) {
    final com.intellij.openapi.module.Module result = ReadAction.compute(() -> ProjectFileIndex.getInstance(getProject()).getModuleForFile(file, false));
    assertNotNull(result);
    return result;
  }

  public void assertFiles(Collection<VirtualFile> files, String... expectedRelativePaths) {
    assertFiles(files, Arrays.asList(expectedRelativePaths));
  }

  public void assertFiles(Collection<VirtualFile> files, List<String> expectedRelativePaths) {
    assertIOFiles(collectIOFiles(files), expectedRelativePaths);
  }

  public void assertIOFiles(Collection<File> files, String... expectedRelativePaths) {
    assertIOFiles(files, Arrays.asList(expectedRelativePaths));
  }

  /**
   * Compares paths relative to the project dir, with forward slashes and ignoring order.
   */
  public void assertIOFiles(Collection<File> files, List<String> expectedRelativePaths) {
    UsefulTestCase.assertSameElements(collectIOFilesPaths(files), expectedRelativePaths);
  }

  @NotNull
  public List<VirtualFile> collectProjectFiles(final String... relativePaths) {
    return collectProjectFiles(Arrays.asList(relativePaths));
  }

  @NotNull
  public List<String> collectProjectFilesPaths(List<String> relativePaths) {
    return ContainerUtil.map(relativePaths, relativePath -> getProjectSubPath(relativePath));
  }

  @NotNull
  public List<String> collectProjectFilesPaths(String... relativePaths) {
    return collectProjectFilesPaths(Arrays.asList(relativePaths));
  }

  @NotNull
  public List<VirtualFile> collectProjectFiles(final List<String> relativePaths) {
    return ContainerUtil.map(relativePaths, relativePath -> getProjectSubFile(relativePath));
  }

  @NotNull
  public List<VirtualFile> collectFilesFromPaths(final String... paths) {
    return collectFilesFromPaths(Arrays.asList(paths));
  }

  @NotNull
  public List<VirtualFile> collectFilesFromPaths(final Collection<String> paths) {
    // Each path must exist in the local file system, or the assertion fails naming it.
    return ContainerUtil.map(paths, (NotNullFunction<String, VirtualFile>)path -> {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
      assertNotNull("file not found: " + path, file);
      return file;
    });
  }

  @NotNull
  public List<File> collectIOFiles(Collection<VirtualFile> files) {
    return VfsUtilCore.virtualToIoFiles(files);
  }

  @NotNull
  public List<String> collectFilesPaths(Collection<VirtualFile> files) {
    return collectIOFilesPaths(collectIOFiles(files));
  }

  @NotNull
  public List<String> collectFullFilesPaths(Collection<VirtualFile> files) {
    return ContainerUtil.map(files, file -> file.getCanonicalPath());
  }

  @NotNull
  public List<String> collectIOFilesPaths(Collection<File> files) {
    // Paths are made relative to the project dir and use forward slashes, so they match the
    // expected relative paths in assertIOFiles.
    final File base = getProjectIODir().toFile();
    return ContainerUtil.map(files, file -> FileUtil.toSystemIndependentName(FileUtil.getRelativePath(base, file)));
  }

  public void assertScope(int mask, String... relativePaths) {
    assertScope(mask, collectProjectFiles(relativePaths));
  }

  public void assertScope(int mask, VirtualFile... files) {
    assertScope(mask, Arrays.asList(files));
  }

  /**
   * Checks the four scopes against the mask under a read action and collects every mismatch before
   * failing once. Example: IN_CONTENT_AND_LIBRARIES 10 expects all (10&8), not project (10&1=0),
   * libraries (10&8) and content (10&3=2). IN_PROJECT 1 also expects all and content, because 1&3
   * is not zero.
   */
  public void assertScope(final int mask, final List<VirtualFile> files) {
    ApplicationManager.getApplication().runReadAction(() -> {
      StringBuilder m = new StringBuilder();
      m.append(assertScope(ProjectScope.getAllScope(getProject()), "all", (mask & IN_CONTENT) != 0 || (mask & IN_LIBRARIES) != 0, files));
      m.append(assertScope(ProjectScope.getProjectScope(getProject()), "project", (mask & IN_PROJECT) != 0, files));
      m.append(assertScope(ProjectScope.getLibrariesScope(getProject()), "libraries", (mask & IN_LIBRARIES) != 0, files));
      m.append(assertScope(ProjectScope.getContentScope(getProject()), "content", (mask & IN_CONTENT) != 0, files));
      assertScopeExt(m, mask, files);
      if (m.length() > 0) {
        fail(m.toString());
      }
    });
  }

  /**
   * Hook for subclass-specific scope checks; it appends messages to m, and the base adds none.
   */
  protected void assertScopeExt(@NotNull StringBuilder m, int mask, @NotNull List<VirtualFile> files) {
  }

  /**
   * Returns an empty string when every file matches, otherwise a message listing each file on the
   * wrong side of the scope. A null file fails immediately.
   */
  protected static String assertScope(GlobalSearchScope scope, String scopeName, boolean inScope, List<VirtualFile> files) {
    final List<VirtualFile> wrongFiles = new ArrayList<>();
    for (VirtualFile each : files) {
      assertNotNull("Null file passed into the check", each);
      if (scope.contains(each) != inScope) {
        wrongFiles.add(each);
      }
    }
    if (!wrongFiles.isEmpty()) {
      return "Files should " + (inScope ? "be" : "NOT be") + " in " + scopeName + " scope: \n" +
             StringUtil.join(wrongFiles, file -> " " + file.getPath(), "\n") + "\n\n";
    }

    return "";
  }

  @Nullable
  public OCResolveConfiguration findResolveConfiguration(String configAndVariantName) {
    for (OCResolveConfiguration each : getWorkspace().getConfigurations()) {
      // The argument is an Ant pattern matched against the full name with its variant, and the
      // first match in workspace order wins. Example: "app*" matches "app [Debug]".
      if (formatConfigName(each).matches(FileUtil.convertAntToRegexp(configAndVariantName))) {
        return each;
      }
    }
    return null;
  }

  @NotNull
  protected static String formatConfigName(OCResolveConfiguration each) {
    String eachName = each.getName();
    OCVariant variant = each.getVariant();
    if (variant != null) {
      eachName = eachName + " [" + variant.getDisplayName() + "]";
    }
    return eachName;
  }

  @Nullable
  public OCResolveConfiguration findResolveConfigurationForTarget(String targetName) {
    for (OCResolveConfiguration each : getWorkspace().getConfigurations()) {
      // Matches the exact name only and ignores the variant, so the first configuration with that
      // name is returned.
      if (each.getName().equals(targetName)) {
        return each;
      }
    }
    return null;
  }

  @NotNull
  public OCResolveConfiguration getFirstResolveConfiguration() {
    // Throws when the workspace has no configurations.
    return getWorkspace().getConfigurations().get(0);
  }

  @NotNull
  public OCResolveConfiguration getResolveConfiguration(String configAndVariantName) {
    final OCResolveConfiguration result = findResolveConfiguration(configAndVariantName);

    assertNotNull(
      "configuration not found:" + configAndVariantName + " among " +
      ContainerUtil.map(getWorkspace().getConfigurations(), configuration -> formatConfigName(configuration)),
      result);

    return result;
  }

  @NotNull
  public OCResolveConfiguration getResolveConfigurationForTarget(String targetName) {
    final OCResolveConfiguration result = findResolveConfigurationForTarget(targetName);

    assertNotNull(
      "configuration not found:" + targetName + " among " +
      ContainerUtil.map(getWorkspace().getConfigurations(), configuration -> formatConfigName(configuration)),
      result);

    return result;
  }

  public void assertOrderedResolveConfigurations(String... expectedConfigNames) {
    assertOrderedResolveConfigurations(Arrays.asList(expectedConfigNames));
  }

  public void assertOrderedResolveConfigurations(@NotNull List<String> expectedConfigNames) {
    assertOrderedResolveConfigurations(getWorkspace().getConfigurations(), expectedConfigNames);
  }

  public void assertOrderedResolveConfigurations(@NotNull List<OCResolveConfiguration> configurations, String... expectedConfigNames) {
    assertOrderedResolveConfigurations(configurations, Arrays.asList(expectedConfigNames));
  }

  public void assertOrderedResolveConfigurations(@NotNull List<OCResolveConfiguration> configurations, List<String> expectedConfigNames) {
    UsefulTestCase.assertOrderedEquals(collectResolveConfigurationsNames(configurations), expectedConfigNames);
  }

  @NotNull
  public List<String> collectResolveConfigurationsNames(@NotNull List<OCResolveConfiguration> configurations) {
    return ContainerUtil.map(configurations, configuration -> formatConfigName(configuration));
  }

  @NotNull
  public OCResolveConfiguration addResolveConfiguration(@NotNull String id, Consumer<OCResolveConfiguration.ModifiableModel> updater) {
    // The updater fills the new configuration model before the commit; the result is then read
    // back by id from the committed workspace.
    updateWorkspace(model -> {
      OCResolveConfiguration.ModifiableModel configModel = model.addConfiguration(id, id);
      updater.consume(configModel);
    });

    OCResolveConfiguration configurationById = getWorkspace().getConfigurationById(id);
    return configurationById;
  }

  public void removeResolveConfiguration(@NotNull OCResolveConfiguration config) {
    updateWorkspace(model -> {
      String id = config.getUniqueId();
      OCResolveConfiguration.ModifiableModel configModel = model.getConfigurationById(id);
      assertNotNull("Configuration not found: " + id, configModel);
      model.removeConfiguration(configModel);
    });
  }

  public void updateFirstResolveConfiguration(Consumer<OCResolveConfiguration.ModifiableModel> updater) {
    updateResolveConfiguration(null, updater);
  }

  public void updateResolveConfiguration(@Nullable OCResolveConfiguration configOrNullForDefault,
                                         Consumer<OCResolveConfiguration.ModifiableModel> updater) {
    updateWorkspace(model -> {
      OCResolveConfiguration.ModifiableModel configModel;
      // A null configuration selects the first configuration of the model.
      if (configOrNullForDefault == null) {
        configModel = model.getConfigurations().get(0);
      }
      else {
        String id = configOrNullForDefault.getUniqueId();
        configModel = model.getConfigurationById(id);
        assertNotNull("Configuration not found: " + id, configModel);
      }
      updater.consume(configModel);
    });
  }

  public void updateAllResolveConfigurations(Consumer<OCResolveConfiguration.ModifiableModel> updater) {
    updateWorkspace(model -> {
      for (OCResolveConfiguration.ModifiableModel each : model.getConfigurations()) {
        updater.consume(each);
      }
    });
  }

  /**
   * Applies the updater to a fresh model in a write action. The model is committed only if the
   * updater succeeds and is disposed either way. The call then waits until indexes are ready.
   */
  public void updateWorkspace(final Consumer<OCWorkspace.ModifiableModel> updater) {
    WriteAction.runAndWait(() -> {
      OCWorkspace.ModifiableModel model = getWorkspaceModifiableModel();
      try {
        updater.consume(model);
        model.preCommit();
        model.commit();
      }
      finally {
        Disposer.dispose(model);
      }
    });

    IndexingTestUtil.waitUntilIndexesAreReady(getProject());
  }

  public static void setDefaultFeatures64Bit(@NotNull OCResolveConfiguration.ModifiableModel configuration) {
    // Sizes are in bytes and stored as shorts. The same map is set on the default settings and on
    // every language.
    final Map<OCCompilerFeatures.Type<?>, Object> features = new HashMap<>();
    features.put(OCCompilerFeatures.TypeSize.SIZE_T, (short)8);
    features.put(OCCompilerFeatures.TypeSize.LONG, (short)8);
    features.put(OCCompilerFeatures.TypeSize.DOUBLE, (short)8);
    features.put(OCCompilerFeatures.TypeSize.LONG_DOUBLE, (short)16);

    configuration.getDefaultCompilerSettings().setCompilerFeatures(features);
    for (CLanguageKind eachLang : CLanguageKind.values()) {
      configuration.getLanguageCompilerSettings(eachLang).setCompilerFeatures(features);
    }
  }

  @NotNull
  public HeadersSearchPath createSearchPath(@NotNull File dir, boolean recursive, @NotNull HeadersSearchPath.Kind kind) {
    return new HeadersSearchPath(dir, recursive, kind);
  }

  @Nullable
  public final BUILD_CONFIGURATION_TYPE getBuildConfiguration(@NotNull CidrRunConfiguration runConfiguration) {
    return getBuildConfiguration(runConfiguration, null);
  }

  @Nullable
  public abstract BUILD_CONFIGURATION_TYPE getBuildConfiguration(@NotNull CidrRunConfiguration runConfiguration,
                                                                 @Nullable ExecutionTarget executionTarget);

  public String buildConfig(final BUILD_CONFIGURATION_TYPE config) throws Exception {
    return doBuildOrCleanConfig(config, true, false, null);
  }

  public String buildConfig(final BUILD_CONFIGURATION_TYPE config, final boolean allowBuildToFail) throws Exception {
    return doBuildOrCleanConfig(config, true, allowBuildToFail, null);
  }

  public String buildConfig(final BUILD_CONFIGURATION_TYPE config, @Nullable ProcessListener listener) throws Exception {
    return doBuildOrCleanConfig(config, true, false, listener);
  }

  public String cleanConfig(final BUILD_CONFIGURATION_TYPE config) throws Exception {
    return doBuildOrCleanConfig(config, false, false, null);
  }

  private String doBuildOrCleanConfig(final BUILD_CONFIGURATION_TYPE config,
                                      final boolean build,
                                      final boolean allowBuildToFail,
                                      @Nullable ProcessListener listener) throws Exception {
    // The lambda calls the abstract three-argument overload with the wrapping listener.
    return doExecuteConfig(allowBuildToFail, listener, wrappingListener -> doBuildOrCleanConfig(config, build, wrappingListener));
  }

  /**
   * Runs a build through executor while a wrapping listener captures all output and forwards
   * events to the optional listener. It waits up to five minutes and asserts success unless
   * failure is allowed.
   */
  protected String doExecuteConfig(boolean allowToFail,
                                   @Nullable ProcessListener listener,
                                   Function<ProcessListener, ExecutionResult<CidrBuildResult>> executor) throws Exception {
    final StringBuilder outputBuilder = new StringBuilder();
    final ProcessListener wrappingListener = new ProcessListener() {
      @Override
      public void startNotified(@NotNull ProcessEvent event) {
        if (listener != null) {
          listener.startNotified(event);
        }
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        if (listener != null) {
          listener.processTerminated(event);
        }
      }

      @Override
      public void processWillTerminate(@NotNull ProcessEvent event, boolean willBeDestroyed) {
        if (listener != null) {
          listener.processWillTerminate(event, willBeDestroyed);
        }
      }

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        outputBuilder.append(event.getText());
        if (listener != null) {
          listener.onTextAvailable(event, outputType);
        }
      }
    };
    ExecutionResult<CidrBuildResult> result = executor.fun(wrappingListener);
    try {
      // A one-element array carries the result out of the lambda passed to measureTiming.
      Boolean[] success = new Boolean[1];
      measureTiming("Build", () -> success[0] = result.get(5, TimeUnit.MINUTES).getSucceeded());
      String output = outputBuilder.toString();
      disposeBuildToolWindow();
      if (!allowToFail) {
        assertTrue(output, success[0]);
      }
      return output;
    }
    catch (Exception e) {
      // On failure the captured output is printed, plus a thread dump on timeout, before the
      // exception is rethrown.
      System.err.println(outputBuilder);
      if (e instanceof TimeoutException) {
        ThreadUtil.printThreadDump();
      }
      throw e;
    }
  }

  /**
   * Finds the build log content in the "Messages" tool window, flushes its console and returns the
   * text, or "" when none is found. The content is disposed with the per-test disposable at
   * tearDown, not here.
   */
  public String disposeBuildToolWindow() {
    Content content = null;
    content = UIUtil.invokeAndWaitIfNeeded((Computable<Content>)() -> {
      ToolWindow toolWindow = ToolWindowManager.getInstance(getProject()).getToolWindow("Messages");
      if (toolWindow == null) return null;

      ContentManager contentManager = toolWindow.getContentManager();
      return ContainerUtil.find(contentManager.getContents(),
                                candidate -> candidate.getDisplayName().equals(CidrRunnerBundle.message("build.logToolWindowName")));
    });

    String output = "";
    if (content != null) {
      final JComponent console = content.getComponent();
      if (console instanceof ConsoleViewImpl) {
        ConsoleViewImpl consoleView = (ConsoleViewImpl)console;

        // Events are dispatched and deferred text is flushed before getText, so the output the
        // build just printed is included.
        UIUtil.invokeAndWaitIfNeeded((Runnable)() -> {
          UIUtil.dispatchAllInvocationEvents();
          consoleView.flushDeferredText();
          consoleView.waitAllRequests();
        });
        output = consoleView.getText();
      }

      Disposer.register(myProjectDisposable, content);
    }

    return output;
  }

  protected abstract ExecutionResult<CidrBuildResult> doBuildOrCleanConfig(@NotNull final BUILD_CONFIGURATION_TYPE config,
                                                                           final boolean build,
                                                                           @Nullable ProcessListener listener);

  @NotNull
  public BUILD_CONFIGURATION_TYPE buildIfNeeded(@NotNull CidrRunConfiguration runConfiguration) throws Exception {
    return buildIfNeeded(runConfiguration, null);
  }

  @NotNull
  public BUILD_CONFIGURATION_TYPE buildIfNeeded(@NotNull CidrRunConfiguration runConfiguration,
                                                @Nullable ExecutionTarget executionTarget) throws Exception {
    BUILD_CONFIGURATION_TYPE buildConfiguration = getBuildConfiguration(runConfiguration, executionTarget);
    if (buildConfiguration == null) {
      // The failure message lists the available targets, or notes that there are none.
      List<?> targets = runConfiguration.getHelper().getTargets();
      String targetsString = targets.isEmpty()
                             ? "NO TARGETS! Has the project configuration succeeded?"
                             : "Available targets: " + targets;
      fail("Unable to get build configuration. " + targetsString + "\nRequested run configuration: " + runConfiguration.getTargetAndConfigurationData());
    }
    return buildIfNeeded(buildConfiguration);
  }

  @NotNull
  public BUILD_CONFIGURATION_TYPE buildIfNeeded(@NotNull BUILD_CONFIGURATION_TYPE buildConfiguration) throws Exception {
    // The id is computed in a read action. It is recorded only after buildConfig returns, and
    // buildConfig asserts success, so a failed build is not marked as built.
    Set<String> builtConfigurations = getBuiltConfigurations();
    String id = ReadAction.compute(() -> getConfigBuildId(buildConfiguration));
    if (!builtConfigurations.contains(id)) {
      buildConfig(buildConfiguration);
      builtConfigurations.add(id);
    }
    return buildConfiguration;
  }

  @NotNull
  public BUILD_CONFIGURATION_TYPE cleanIfNeeded(@NotNull BUILD_CONFIGURATION_TYPE config) throws Exception {
    Set<String> builtConfigurations = getBuiltConfigurations();
    // Cleans only a configuration recorded as built, and removes its id so a later buildIfNeeded
    // builds it again.
    if (builtConfigurations.remove(getConfigBuildId(config))) {
      cleanConfig(config);
    }
    return config;
  }

  protected abstract String getConfigBuildId(@NotNull BUILD_CONFIGURATION_TYPE buildConfiguration);

  /**
   * Without an open project an empty set comes back; otherwise the set is created on first use in
   * the project's user data.
   */
  private Set<String> getBuiltConfigurations() {
    if (!isProjectOpened()) {
      return Collections.emptySet();
    }

    Set<String> builtConfigurations = getProject().getUserData(BUILT_CONFIGURATIONS);
    if (builtConfigurations == null) {
      getProject().putUserData(BUILT_CONFIGURATIONS, builtConfigurations = new HashSet<>());
    }
    return builtConfigurations;
  }

  @NotNull
  public OCCompilerKind getCompilerType() {
    // Chosen by host OS: MSVC on Windows, GCC on Linux, Clang on macOS, otherwise the unknown
    // kind.
    if (SystemInfo.isWindows) {
      return MSVCCompilerKind.INSTANCE;
    }
    else if (SystemInfo.isLinux) {
      return GCCCompilerKind.INSTANCE;
    }
    else if (SystemInfo.isMac) {
      return ClangCompilerKind.INSTANCE;
    }
    else {
      return UnknownCompilerKind.INSTANCE;
    }
  }

  public Pair<Boolean, String> executeProjectTask(@NotNull BiConsumer<ProjectTaskManager, java.util.function.Consumer<ProjectTaskManager.Result>> taskExecutor)
    throws Exception {
    final FutureResult<Boolean> success = new FutureResult<>();
    // The callback reports success only for a non-null result that was neither aborted nor had
    // errors.
    taskExecutor.accept(
      ProjectTaskManager.getInstance(getProject()),
      (java.util.function.Consumer<ProjectTaskManager.Result>)taskResult -> success.set(taskResult != null && !taskResult.isAborted() && !taskResult.hasErrors()));

    final Ref<Boolean> finished = new Ref<>(false);
    // Waits up to one minute, timed as the "Build" step; a timeout leaves finished false, and the
    // assertion below then fails.
    measureTiming("Build", () -> {
      try {
        success.get(1, TimeUnit.MINUTES);
        finished.set(true);
      }
      catch (TimeoutException ex) {
        finished.set(false);
      }
    });

    assertTrue("timeout", finished.get());

    // No timeout is needed here, because the previous wait already saw the result.
    boolean result = success.get();
    String output = disposeBuildToolWindow();

    return new Pair<>(result, output);
  }

  public Pair<Boolean, String> executeProjectTasks(@NotNull List<ProjectTask> tasks) throws Exception {
    // A single task is run as it is; several are wrapped in one ProjectTaskList.
    final ProjectTask task = tasks.size() == 1 ? tasks.get(0) : new ProjectTaskList(tasks);
    return executeProjectTask((taskManager, callback) -> taskManager.run(task).onProcessed(callback));
  }

  public Pair<Boolean, String> executeProjectTasks(ProjectTask @NotNull ... tasks) throws Exception {
    return executeProjectTasks(Arrays.asList(tasks));
  }

  public RunnerAndConfigurationSettings createRunConfiguration(@NotNull String name,
                                                               @NotNull ConfigurationTypeBase type,
                                                               @Nullable BuildTargetAndConfigurationData buildTargetAndConfigurationData,
                                                               boolean temporary, boolean shared,
                                                               @Nullable Consumer<CidrRunConfiguration> configurator) throws Exception {
    // Any existing configuration with the same name is removed first, and the new one is created
    // from the type's first factory.
    RunnerAndConfigurationSettings settings = WriteAction.computeAndWait(() -> {
      RunManager runManager = RunManager.getInstance(getProject());
      runManager.removeConfiguration(runManager.findConfigurationByName(name));
      return runManager.createConfiguration(name, type.getConfigurationFactories()[0]);
    });
    return createRunConfiguration(settings, buildTargetAndConfigurationData, temporary, shared, configurator);
  }

  protected RunnerAndConfigurationSettings createRunConfiguration(@NotNull RunnerAndConfigurationSettings settings,
                                                                  @Nullable BuildTargetAndConfigurationData buildTargetAndConfigurationData,
                                                                  boolean temporary, boolean shared,
                                                                  @Nullable Consumer<CidrRunConfiguration> configurator) {
    settings.setTemporary(temporary);
    final CidrRunConfiguration config = (CidrRunConfiguration)settings.getConfiguration();
    config.setTargetAndConfigurationData(buildTargetAndConfigurationData);
    // Executable data is built from the target when one is given, otherwise it is set to null.
    if (config instanceof CidrExecutableDataHolder) {
      final ExecutableData data = buildTargetAndConfigurationData != null &&
                                  buildTargetAndConfigurationData.target != null ? new ExecutableData(buildTargetAndConfigurationData.target) :
                                  null;
      ((CidrExecutableDataHolder)config).setExecutableData(data);
    }
    if (configurator != null) configurator.consume(config);

    // Registration runs between fireBeginUpdate and fireEndUpdate. Shared settings are stored in
    // the .idea folder, others in the local workspace, and the new configuration becomes the
    // selected one.
    WriteAction.runAndWait(() -> {
      RunManagerImpl runManager = (RunManagerImpl)RunManager.getInstance(getProject());
      runManager.fireBeginUpdate();
      if (shared) {
        settings.storeInDotIdeaFolder();
      }
      else {
        settings.storeInLocalWorkspace();
      }
      runManager.addConfiguration(settings);
      runManager.setSelectedConfiguration(settings);
      runManager.fireEndUpdate();
    });
    return settings;
  }

  public RunnerAndConfigurationSettings createRunConfiguration(@NotNull ConfigurationTypeBase type,
                                                               @Nullable BuildTargetAndConfigurationData buildTargetAndConfigurationData,
                                                               @Nullable Consumer<CidrRunConfiguration> configurator)
    throws Exception {
    // Creates a temporary, shared configuration under a fixed name, replacing the previous one
    // with that name.
    return createRunConfiguration("__test__", type, buildTargetAndConfigurationData, true, true, configurator);
  }

  @NotNull
  public abstract CidrWorkspace getCidrWorkspace();

  public final OCWorkspace.@NotNull ModifiableModel getWorkspaceModifiableModel() {
    return getWorkspaceModifiableModel(false);
  }

  public abstract OCWorkspace.@NotNull ModifiableModel getWorkspaceModifiableModel(boolean generateFake);

  public void changeContentRoot(@Nullable VirtualFile root) {
    WriteAction.runAndWait(() -> getCidrWorkspace().changeContentRoot(root));
  }

  @NotNull
  public String getProjectName() {
    return getProject().getName();
  }

  @NotNull
  public Disposable getTestRootDisposable() {
    return myProjectDisposable;
  }

  /**
   * Waits until the workspace reports State.Initialized. The listener is tied to the per-test
   * disposable, and on timeout the error message is built with a workspace dump and the recorded
   * state changes.
   */
  private void waitForProjectModel(@NotNull Project project) {
    List<String> stateChangeLog = new ArrayList<>();
    AtomicBoolean value = new AtomicBoolean(false);

    Function0<Unit> valueUpdater = () -> {
      value.set(true);
      return null;
    };

    new CidrWorkspace.StateListener(project, project,stateChangeLog) {
      @Override
      protected void onStateChange(@NotNull State newState) {
        if (newState == State.Initialized)
          valueUpdater.invoke();
      }
    }.waitForInitialization(getTestRootDisposable());

    WaitUtilKt.waitForEvent(
      () -> value.get(),
      () -> generateProjectModelTimeoutErrorMessage(project, stateChangeLog)
      );
  }


  @NotNull
  private static String generateProjectModelTimeoutErrorMessage(@NotNull Project project,
                                                                @NotNull List<String> stateChangeLog) {
    final StringBuilder builder = new StringBuilder();

    builder.append("Waiting for project model for too long, Aborting.\n");
    builder.append("  ").append(project).append("\n");

    final CidrWorkspaceManager workspaceManager = CidrWorkspaceManager.getInstance(project);
    builder.append(workspaceManager.dumpWorkspaceState());

    builder.append("State change log:\n");
    // The list is read while holding a lock on the list itself.
    synchronized (stateChangeLog) {
      for (String s : stateChangeLog) {
        builder.append("  ").append(s).append("\n");
      }
    }

    builder.append("End\n");
    return builder.toString();
  }

  /**
   * DO_NOT_CLEAN reuses the project across tests, CLEAN_EACH_TIME recopies and closes it after
   * every test, and CLEAN_FOR_TESTCASE reuses it only within one test class.
   */
  public enum CleanProjectOption {
    DO_NOT_CLEAN,
    CLEAN_EACH_TIME,
    CLEAN_FOR_TESTCASE
  }

}
