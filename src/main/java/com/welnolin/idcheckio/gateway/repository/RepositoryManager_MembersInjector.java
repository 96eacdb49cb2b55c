/*
 * Fills the context and repository fields of an existing RepositoryManager instead of constructing
 * one. create() stores five providers; injectMembers() asks each provider for one value and writes
 * it into the matching field through a static inject method, and those static methods can also set
 * a single field on their own.
 */
package com.welnolin.idcheckio.gateway.repository;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RepositoryManager_MembersInjector implements MembersInjector<RepositoryManager> {
  private final Provider<Context> contextProvider;

  private final Provider<FileRepository> fileRepositoryProvider;

  private final Provider<DocumentRepository> documentRepositoryProvider;

  private final Provider<LivenessRepository> livenessRepositoryProvider;

  private final Provider<TaskRepository> taskRepositoryProvider;

  public RepositoryManager_MembersInjector(Provider<Context> contextProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<DocumentRepository> documentRepositoryProvider,
      Provider<LivenessRepository> livenessRepositoryProvider,
      Provider<TaskRepository> taskRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.fileRepositoryProvider = fileRepositoryProvider;
    this.documentRepositoryProvider = documentRepositoryProvider;
    this.livenessRepositoryProvider = livenessRepositoryProvider;
    this.taskRepositoryProvider = taskRepositoryProvider;
  }

  /**
   * Returns the injector typed as the MembersInjector interface, so callers see only
   * injectMembers().
   */
  public static MembersInjector<RepositoryManager> create(Provider<Context> contextProvider,
      Provider<FileRepository> fileRepositoryProvider,
      Provider<DocumentRepository> documentRepositoryProvider,
      Provider<LivenessRepository> livenessRepositoryProvider,
      Provider<TaskRepository> taskRepositoryProvider) {
    return new RepositoryManager_MembersInjector(contextProvider, fileRepositoryProvider, documentRepositoryProvider, livenessRepositoryProvider, taskRepositoryProvider);
  }

  @Override
  public void injectMembers(RepositoryManager instance) {
    // Fields are set in a fixed order: context, file, document, liveness, task; if a provider's
    // get() throws, the fields before it are already written and the fields after it keep their
    // previous values.
    injectContext(instance, contextProvider.get());
    injectFileRepository(instance, fileRepositoryProvider.get());
    injectDocumentRepository(instance, documentRepositoryProvider.get());
    injectLivenessRepository(instance, livenessRepositoryProvider.get());
    injectTaskRepository(instance, taskRepositoryProvider.get());
  }

  public static void injectContext(RepositoryManager instance, Context context) {
    // Writes the field directly rather than through a setter, so RepositoryManager must keep these
    // fields visible to this package; nothing is checked, and a null argument is stored as given.
    instance.context = context;
  }

  public static void injectFileRepository(RepositoryManager instance, FileRepository fileRepository) {
    instance.fileRepository = fileRepository;
  }

  public static void injectDocumentRepository(RepositoryManager instance,
      DocumentRepository documentRepository) {
    instance.documentRepository = documentRepository;
  }

  public static void injectLivenessRepository(RepositoryManager instance,
      LivenessRepository livenessRepository) {
    instance.livenessRepository = livenessRepository;
  }

  public static void injectTaskRepository(RepositoryManager instance,
      TaskRepository taskRepository) {
    instance.taskRepository = taskRepository;
  }
}
