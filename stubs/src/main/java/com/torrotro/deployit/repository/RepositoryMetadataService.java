// Stand-in for the host product's repository metadata interface; the host implements it.
package com.torrotro.deployit.repository;

public interface RepositoryMetadataService {

    /**
     * Checks the license's repository id against the repository and stores it there.
     */
    void validateAndStoreRepositoryId(String repositoryId);
}
