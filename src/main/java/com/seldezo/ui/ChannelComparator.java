/*
 * Orders roster list entries for display: ContactRow wrappers, bare Contact objects, address book
 * suggestions and invitations. compare pulls the same set of keys from each side, then applies
 * tie-breaks in a fixed order: suggestions first, then invitations, then admins and online
 * contacts when status checks are on, then the two numeric sort keys ascending, then
 * type-dependent status rules, and last the job title or display name ignoring case. Null entries
 * and entries of other types keep default keys and compare as 0 unless an earlier flag differs.
 */
package com.seldezo.ui;

import app.device.ObjectComparator;
import app.roster.Contact;
import app.roster.User;
import app.session.StringUtils;

class ChannelComparator extends ObjectComparator {

    /**
     * The two-flag form turns off admin and online checks and title sorting. exactName skips the
     * type rules, and statusFirst prefers status 2 or 6.
     */
    public ChannelComparator(boolean exactName, boolean statusFirst) {
        checkStatus = false;
        sortByTitle = false;
        ignoreGroups = exactName;
        groupByType = statusFirst;
    }

    /**
     * The four-flag form also sets the admin and online check and the title ordering.
     */
    public ChannelComparator(boolean exactName, boolean statusFirst, boolean checkAdminStatus, boolean sortByTitle) {
        checkStatus = checkAdminStatus;
        ignoreGroups = exactName;
        groupByType = statusFirst;
        this.sortByTitle = sortByTitle;
    }

    /**
     * When true, each contact's admin and online state are compared before the sort keys.
     */
    private final boolean checkStatus;
    /**
     * When true, the whole type-based block (types 1, 3, 4 and 0) is skipped.
     */
    private final boolean ignoreGroups;
    /**
     * Read only when both types are 1, or both are 4.
     */
    private final boolean groupByType;
    /**
     * When true, User entries are ordered by job title before name.
     */
    private final boolean sortByTitle;

    @Override
    public int compare(Object left, Object right) {
        // Defaults for a null or unrecognized entry: empty name, no contact, both keys -1, status
        // 0, and every flag false.
        String leftName = "";
        Contact leftContact = null;
        long leftClearStatus = -1L;
        long leftIgnored = -1L;
        int leftStatus = 0;
        String leftTitle = "";
        boolean leftAdmin = false;
        boolean leftPresent = false;
        boolean leftSuggestion = false;
        boolean leftInvitation = false;
        if (null != left) {
            // Suggestion and invitation are tested apart from the ContactRow and Contact branch,
            // so a row type can carry them alongside contact keys.
            leftSuggestion = left instanceof AddressBookSuggestionItem;
            leftInvitation = left instanceof InvitationItem;
            // Only ContactRow supplies clearStatus and ignored. A plain Contact keeps -1 for
            // both and takes its name from ContactNames.
            if (left instanceof ContactRow) {
                ContactRow item = (ContactRow)left;
                leftClearStatus = item.getSortKey();
                leftIgnored = item.getSecondarySortKey();
                leftStatus = item.status;
                leftName = item.displayName;
                leftContact = item.contact;
            } else if (left instanceof Contact) {
                leftContact = (Contact)left;
                leftStatus = leftContact.getStatus();
                leftName = ContactNames.getContactDisplayName(leftContact);
            }
            if (this.checkStatus && leftContact != null) {
                leftPresent = leftContact.isStatusOnline();
                leftAdmin = leftContact.isAdmin();
            } else {
                leftPresent = false;
                leftAdmin = false;
            }
            // Only User contacts supply a title. Every other entry keeps an empty title, which
            // later sorts after any non-empty title.
            if (this.sortByTitle && leftContact instanceof User) {
                leftTitle = ((User)leftContact).getJobTitle();
            } else {
                leftTitle = "";
            }
        }
        String rightName = "";
        Contact rightContact = null;
        long rightClearStatus = -1L;
        long rightIgnored = -1L;
        int rightStatus = 0;
        String rightTitle = "";
        boolean rightAdmin = false;
        boolean rightPresent = false;
        boolean rightSuggestion = false;
        boolean rightInvitation = false;
        if (null != right) {
            rightSuggestion = right instanceof AddressBookSuggestionItem;
            rightInvitation = right instanceof InvitationItem;
            if (right instanceof ContactRow) {
                ContactRow item = (ContactRow)right;
                rightClearStatus = item.getSortKey();
                rightIgnored = item.getSecondarySortKey();
                rightStatus = item.status;
                rightName = item.displayName;
                rightContact = item.contact;
            }
            else if (right instanceof Contact) {
                rightContact = (Contact) right;
                rightStatus = rightContact.getStatus();
                rightName = ContactNames.getContactDisplayName(rightContact);
            }
            if (this.checkStatus && rightContact != null) {
                rightPresent = rightContact.isStatusOnline();
                rightAdmin = rightContact.isAdmin();
            } else {
                rightPresent = false;
                rightAdmin = false;
            }
            if (this.sortByTitle && rightContact instanceof User) {
                rightTitle = ((User)rightContact).getJobTitle();
            } else {
                rightTitle = "";
            }
        }
        // Each flag check puts the entry that has the flag first. For example, a suggestion
        // against an invitation returns -1 here, before invitations are checked.
        if (leftSuggestion != rightSuggestion) {
            return leftSuggestion ? -1 : 1;
        }
        if (leftInvitation != rightInvitation) {
            return leftInvitation ? -1 : 1;
        }
        // Admin and online are only set when checkStatus is on. Otherwise both sides are false and
        // these two checks fall through.
        if (leftAdmin != rightAdmin) {
            return leftAdmin ? -1 : 1;
        }
        if (leftPresent != rightPresent) {
            return leftPresent ? -1 : 1;
        }
        // Ascending order. The -1 default sorts before any real key, so a bare Contact (-1) comes
        // before a ContactRow with key 0.
        if (leftClearStatus > rightClearStatus) {
            return 1;
        } else if (leftClearStatus < rightClearStatus) {
            return -1;
        }
        if (leftIgnored > rightIgnored) {
            return 1;
        } else if (leftIgnored < rightIgnored) {
            return -1;
        }
        // Entries whose clearStatus is negative compare as equal from here on. This includes every
        // entry that is not a ContactRow.
        if (leftClearStatus >= 0) {
            if (!this.ignoreGroups) {
                int leftType;
                if (leftContact != null) {
                    leftType = leftContact.getType();
                } else {
                    leftType = -1;
                }
                int rightType;
                if (rightContact != null) {
                    rightType = rightContact.getType();
                } else {
                    rightType = -1;
                }
                // Type 3 is handled the same as type 1 in the checks below.
                if (leftType == 3) {
                    leftType = 1;
                }
                if (rightType == 3) {
                    rightType = 1;
                }
                // Both of type 1, or both of type 4: with groupByType, status 2 or 6 comes first.
                // A mix of 1 and 4 falls through to the title or name step.
                if (leftType == 1 && rightType == 1 || leftType == 4 && rightType == 4) {
                    if (this.groupByType) {
                        boolean leftStart = ((leftStatus == 2) || (leftStatus == 6));
                        boolean rightStart = ((rightStatus == 2) || (rightStatus == 6));
                        if (leftStart != rightStart) {
                            return leftStart ? -1 : 1;
                        }
                    }
                } else if (leftType == 0 || rightType == 0) {
                    // When either side is type 0, an entry goes last if it has no contact, is not
                    // allowed, or has status 0. Among the rest, status 1 goes after the others.
                    // Example: allowed status 1 against allowed status 3 returns 1, so the status
                    // 3 entry comes first.
                    boolean leftAllowed = ((leftContact != null) && leftContact.isAllowed() && (leftStatus != 0));
                    boolean rightAllowed = ((rightContact != null) && rightContact.isAllowed() && (rightStatus != 0));
                    boolean leftLocked = !leftAllowed;
                    boolean rightLocked = !rightAllowed;
                    boolean leftTalking = (leftStatus == 1);
                    boolean rightTalking = (rightStatus == 1);
                    if (leftLocked != rightLocked) {
                        return leftLocked ? 1 : -1;
                    }
                    if (leftTalking != rightTalking) {
                        return leftTalking ? 1 : -1;
                    }
                }
            }
            // Null titles are treated as empty so the equals and isEmpty calls below cannot throw.
            if (leftTitle == null) {
                leftTitle = "";
            }
            if (rightTitle == null) {
                rightTitle = "";
            }
            // When titles differ, an empty title sorts last and otherwise titles compare ignoring
            // case. Equal titles, including two empty ones, fall back to the display name.
            if (sortByTitle && !leftTitle.equals(rightTitle)) {
                if (leftTitle.isEmpty()) {
                    return 1;
                }
                if (rightTitle.isEmpty()) {
                    return -1;
                }
                return StringUtils.compareIgnoreCaseNullSafe(leftTitle, rightTitle);
            } else {
                return StringUtils.compareIgnoreCaseNullSafe(leftName, rightName);
            }
        }
        return 0;
    }

}
