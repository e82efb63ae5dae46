/*
 * Keeps an in-memory gallery of user templates in an NBiometricClient and matches probes against
 * it. initialize must run before any other call, since it creates the client. It loads every user
 * in the AllCommonUsers group and merges each user's stored face, fingerprint and iris records
 * into one template. It then enrolls all of them in one task. identify searches the whole gallery,
 * verifyIdentification checks against one enrolled user, verifyTemplates compares two templates
 * directly, and enrollUser replaces a single user's entry. Subject ids are user ids written as
 * decimal strings, which MatchResult parses back into longs.
 */
package com.pelnenor.ncheck.dataService.service;

import com.pelnenor.biometrics.NBiometricOperation;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricTask;
import com.pelnenor.biometrics.NMatchingResult;
import com.pelnenor.biometrics.NSubject;
import com.pelnenor.biometrics.NTemplate;
import com.pelnenor.biometrics.client.NBiometricClient;
import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;
import com.pelnenor.ncheck.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.common.UserGroupRole;
import com.pelnenor.ncheck.dataService.storage.database.DaoManager;
import com.pelnenor.ncheck.dataService.dao.IdentificationRecordDao;
import com.pelnenor.ncheck.dataService.template.TemplateMerger;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class BiometricMatcher {
    private static final String TAG = "b";

    /**
     * Only clears the active flag and logs; the client and its gallery are left as they are.
     */
    public void destroy() {
        active = false;
        AppLogger.logInfo(TAG, "Destroy requested!");
    }

    /**
     * Receives percentages from 0 to 100 while initialize builds the gallery.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Null until initialize runs, so every method that uses it needs initialize to have run first.
     */
    private NBiometricClient client;
    private NBiometricTask enrollTask, deleteTask;
    private boolean active = true;

    /**
     * Deleting by id first means a user ends up with one gallery entry even if already enrolled.
     */
    private void reenroll(NSubject s) {
        client.delete(s.getId());
        NBiometricStatus st = client.enroll(s);
        AppLogger.logInfo(TAG, "Enrollment status:" + st);
    }

    /**
     * client.clear() empties the gallery before the task runs, so afterwards the gallery holds
     * only these subjects. The task status is only logged, not returned.
     */
    private void enrollAll(Collection<NSubject> subjects) {
        enrollTask.getSubjects().clear();
        enrollTask.getSubjects().addAll(subjects);
        client.clear();
        client.performTask(enrollTask);
        AppLogger.logInfo(TAG, "Enrollment status:" + enrollTask.getStatus());
    }

    /**
     * Compares two templates one to one without the gallery. An OK status returns the first
     * matching result's score; any other status returns 0, so 0 covers both a failure and a zero
     * score.
     */
    public int verifyTemplates(NTemplate referenceTemplate, NTemplate templateToCompare) {
        NSubject subject1 = new NSubject();
        subject1.setTemplate(referenceTemplate);

        NSubject subject2 = new NSubject();
        subject2.setTemplate(templateToCompare);

        NBiometricStatus status = client.verify(subject1, subject2);
        if (status == NBiometricStatus.OK) {
            NMatchingResult result = subject1.getMatchingResults().get(0);
            AppLogger.logInfo(TAG, "Verified,  image scored " + result.getScore());
            return result.getScore();
        }
        AppLogger.logInfo(TAG, "Verification failed!");
        return 0;
    }

    /**
     * The probe merges face, fingerprint and iris data into one template, and any other identifier
     * type is ignored. Because the subject carries the user's id, the match is made against that
     * user's enrolled entry. The first result's score is returned on OK, else 0.
     */
    public int verifyIdentification(List<IdentificationTypeValuePair> identifiers, long userId) {
        NTemplate t = new NTemplate();
        for (IdentificationTypeValuePair val : identifiers) {
            switch (val.getIdType()) {
                case Face:
                    TemplateMerger.mergeFaces(t, val.getIdentificationData());
                    break;
                case Fp:
                    TemplateMerger.mergeFingerprints(t, val.getIdentificationData());
                    break;
                case Iris:
                    TemplateMerger.mergeIrises(t, val.getIdentificationData());
                    break;
            }
        }

        NSubject subject = new NSubject();
        subject.setTemplate(t);

        //get only subject we are intrested in
        subject.setId(String.valueOf(userId));

        NBiometricStatus status = client.verify(subject);

        if (status == NBiometricStatus.OK) {
            NMatchingResult result = subject.getMatchingResults().get(0);
            AppLogger.logInfo(TAG, "Verified,  image scored " + result.getScore());
            return result.getScore();
        }
        AppLogger.logInfo(TAG, "Verification failed!");
        return 0;
    }

    /**
     * The threshold is set on the shared client, so it stays in force for every later call until
     * changed. Each matching result becomes a MatchResult. Any status other than OK returns an
     * empty list.
     */
    public List<MatchResult> identify(List<IdentificationTypeValuePair> identifiers, int threshold) {
        NTemplate t = new NTemplate();
        for (IdentificationTypeValuePair val : identifiers) {
            switch (val.getIdType()) {
                case Face:
                    TemplateMerger.mergeFaces(t, val.getIdentificationData());
                    break;
                case Fp:
                    TemplateMerger.mergeFingerprints(t, val.getIdentificationData());
                    break;
                case Iris:
                    TemplateMerger.mergeIrises(t, val.getIdentificationData());
                    break;
            }
        }
        List<MatchResult> ids = new ArrayList<>();
        NSubject subject = new NSubject();
        subject.setTemplate(t);

        //set clients matching threshold
        client.setMatchingThreshold(threshold);
        NBiometricStatus status = client.identify(subject);

        AppLogger.logInfo(TAG, "Number of subjects " + client.getCount());
        if (status == NBiometricStatus.OK) {
            for (NMatchingResult result : subject.getMatchingResults()) {
                MatchResult matchResult = new MatchResult(result.getId(), result.getScore());
                ids.add(matchResult);
                AppLogger.logInfo(TAG, "Matched with ID: " + result.getId() + " with score " + result.getScore());
            }
        } else {
            AppLogger.logInfo(TAG, "Identification Status: " + status);
        }
        return ids;
    }

    /**
     * The id must be a numeric string, or Long.valueOf throws NumberFormatException. Ids built
     * here from String.valueOf(userId) always parse. Scores compare by subtraction, so sorting
     * orders low scores first: 40 against 65 gives -25.
     */
    public class MatchResult implements Comparable {
        long id = -1;
        int score = 0;

        public MatchResult(String id, int score) {
            this.id = Long.valueOf(id);
            this.score = score;
        }

        public int compareScore(MatchResult o) {
            return score - o.score;
        }

        @Override
        public int compareTo(Object another) {
            return compareScore((MatchResult) another);
        }
    }

    /**
     * Progress goes (i + 1) * 100 / numUsers, so with 3 users the listener sees 33, 66 and 100,
     * then 100 again after enrollment. With no users the loop never divides, and the listener gets
     * only 0 and 100. The AllCommonUsers group must exist, since getUserGroupId() is called on the
     * result without a null check.
     */
    public void initialize(ProgressListener listener, DaoManager daoManager) {
        listener.onProgress(0);
        NBiometricClient c = new NBiometricClient();

        c.setUseDeviceManager(false);
        c.initialize();
        client = c;
        EnumSet<NBiometricOperation> retrieveTemplateRecords = EnumSet.of(
                NBiometricOperation.ENROLL);
        EnumSet<NBiometricOperation> deleteRecords = EnumSet.of(NBiometricOperation.DELETE);
        enrollTask = client.createTask(retrieveTemplateRecords, null);
        deleteTask = client.createTask(deleteRecords, null);
        List<User> users = daoManager.getUserGroupDao().getUsersInGroup(daoManager.getUserGroupDao().getUserGroupByRole(UserGroupRole.AllCommonUsers).getUserGroupId());
        IdentificationRecordDao idrDao = daoManager.getIdentificationRecordDao();
        List<NSubject> subjects = new ArrayList<NSubject>();
        int numUsers = users.size();
        int i = 0;
        for (User u : users) {
            NSubject s = new NSubject();
            List<IdentificationRecord> records = idrDao.getRecordsForUser(u.getUserId(), false);
            NTemplate t = new NTemplate();

            for (IdentificationRecord r : records) {

                switch (r.getIdType()) {
                    case Face:
                        TemplateMerger.mergeFaces(t, r.getIdentificationValue());
                        break;
                    case Fp:
                        TemplateMerger.mergeFingerprints(t, r.getIdentificationValue());
                        break;
                    case Iris:
                        TemplateMerger.mergeIrises(t, r.getIdentificationValue());
                        break;
                }
            }
            s.setTemplate(t);
            s.setId(String.valueOf(u.getUserId()));
            subjects.add(s);
            int progress = (i + 1) * 100 / numUsers;
            listener.onProgress(progress);
            AppLogger.logInfo(TAG, "Initializing matching service:" + progress + "%");
            i++;
        }
        enrollAll(subjects);
        listener.onProgress(100);
    }

    /**
     * Builds the template the same way initialize does, then reenroll replaces any existing entry
     * with this id. The client must already be initialized.
     */
    public void enrollUser(User u, IdentificationRecordDao idrDao) {
        NSubject s = new NSubject();
        List<IdentificationRecord> records = idrDao.getRecordsForUser(u.getUserId(),
                false);
        NTemplate t = new NTemplate();

        for (IdentificationRecord r : records) {

            switch (r.getIdType()) {
                case Face:
                    TemplateMerger.mergeFaces(t, r.getIdentificationValue());
                    break;
                case Fp:
                    TemplateMerger.mergeFingerprints(t, r.getIdentificationValue());
                    break;
                case Iris:
                    TemplateMerger.mergeIrises(t, r.getIdentificationValue());
                    break;
            }
        }
        s.setTemplate(t);
        s.setId(String.valueOf(u.getUserId()));
        reenroll(s);
    }
}
