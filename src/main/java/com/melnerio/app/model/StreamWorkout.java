/*
 * Models a tracked workout read from JSON as a point total plus a tree of generic WorkoutGroupBase
 * nodes, told apart by the type strings group and exercise. WorkoutGroup and WorkoutExerciseHolder
 * wrap those raw nodes. Each group splits its children into typed group and exercise lists the
 * first time they are asked for, then keeps them. getAllGroups and getAllEHolders flatten the root
 * and its direct child groups into flat lists. getGroupRoot flags the root node each time it
 * returns it.
 */
package com.melnerio.app.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class StreamWorkout implements Serializable {
    private static final long serialVersionUID = -1001913306915131596L;

    private long id;
    private int points;

    @JsonProperty("updated_timestamp")
    private String updatedTimestamp;
    @JsonProperty("workout_timestamp")
    private String workoutTimestamp;
    @JsonProperty("root_group")
    private WorkoutGroup rootGroup;

    /**
     * The boxed return types wrap primitive fields, so these getters never return null.
     */
    public Long getId() { return id; }
    public Integer getPoints() { return points; }
    public String getUpdatedTimestamp() { return updatedTimestamp; }
    public String getWorkoutTimestamp() { return workoutTimestamp; }
    /**
     * Sets the root flag on every call, because isRoot is ignored by Jackson and starts false
     * after parsing. When there is no root group it returns null and sets no flag.
     */
    public WorkoutGroup getGroupRoot() {
        if(rootGroup != null) rootGroup.setRoot(true);
        return rootGroup;
    }

    /**
     * Reads the root's name directly, so it expects the root group to be present.
     */
    public String getWorkoutName() {
        return rootGroup.name;
    }

    /**
     * Returns a new list of the root's direct child groups in order, with the root itself last.
     * Groups nested deeper than one level are not included. For example, children group A,
     * exercise X and group B yield [A, B, root], and a root with no children yields [root].
     */
    public ArrayList<WorkoutGroup> getAllGroups() {
        ArrayList<WorkoutGroup> children = getGroupRoot().getGroups();
        ArrayList<WorkoutGroup> groups = children != null ? new ArrayList<WorkoutGroup>(children) : new ArrayList<WorkoutGroup>();
        groups.add(getGroupRoot());
        return groups;
    }

    /**
     * Gathers the exercise holders of each group from getAllGroups, in that order, and skips
     * groups whose children are null. In the example above, X comes from the root and so lands
     * after any exercises found in A and B.
     */
    public ArrayList<WorkoutExerciseHolder> getAllEHolders() {
        ArrayList<WorkoutExerciseHolder> eHolders = new ArrayList<WorkoutExerciseHolder>();
        for (WorkoutGroup group : getAllGroups()) {
            if (group.getExercises() == null) continue;
            for (WorkoutExerciseHolder eHolder: group.getExercises()) {
                eHolders.add(eHolder);
            }
        }
        return eHolders;
    }

    /**
     * A group node whose raw children are split into typed lists on first request. Those lists are
     * built from the inherited children field.
     */
    @JsonInclude(Include.NON_NULL)
    public static class WorkoutGroup extends WorkoutGroupBase {
        private static final long serialVersionUID = 3183065743637528677L;

        private ArrayList<WorkoutGroup> workoutGroups;
        private ArrayList<WorkoutExerciseHolder> workoutExercises;

        public WorkoutGroup() {
        }

        /**
         * Builds a node by hand. A parent's getGroups picks it up only if its type equals
         * TYPE_GROUP.
         */
        public WorkoutGroup(boolean isRoot, Long id, String name, String type) {
            setRoot(isRoot);
            this.id = id;
            this.name = name;
            this.type = type;
        }

        /**
         * Copies id, name and type, and takes the same children list object, so the copy and its
         * source share one list. isRoot is not copied and stays false.
         */
        public WorkoutGroup(WorkoutGroupBase workout) {
            this.id = workout.getId();
            this.name = workout.getName();
            this.type = workout.getType();
            this.children = workout.getChildren();
        }

        /**
         * Creates the children list on first use and appends every given node. Typed lists already
         * built by getGroups or getExercises stay as they were and do not include these nodes.
         */
        public void addChildren(ArrayList<WorkoutGroupBase> childList) {
            if ( children == null ) {
                children = new ArrayList<WorkoutGroupBase>();
            }
            children.addAll(childList);
        }

        public long getId() { return id; }
        public String getName() { return name; }
        public String getType() { return type; }

        /**
         * On the first call with non-null children, wraps each child whose type equals group in a
         * new WorkoutGroup and keeps that list for later calls. The match is case-sensitive, and a
         * child with a null type is skipped. Returns null while children is null.
         */
        public ArrayList<WorkoutGroup> getGroups() {
            if ( workoutGroups == null && children != null ) {
                workoutGroups = new ArrayList<WorkoutGroup>();
                Iterator<WorkoutGroupBase> iter = children.iterator();
                while ( iter.hasNext() ) {
                    WorkoutGroupBase w = iter.next();
                    if (WorkoutGroupBase.TYPE_GROUP.equals(w.type)) {
                        workoutGroups.add(new WorkoutGroup(w));
                    }
                }
            }
            return workoutGroups;
        }

        /**
         * Same one-time build as getGroups, but for children typed exercise, each wrapped in a
         * WorkoutExerciseHolder.
         */
        public ArrayList<WorkoutExerciseHolder> getExercises() {
            if ( workoutExercises == null && children != null ) {
                workoutExercises = new ArrayList<WorkoutExerciseHolder>();
                Iterator<WorkoutGroupBase> iter = children.iterator();
                while ( iter.hasNext() ) {
                    WorkoutGroupBase w = iter.next();
                    if (WorkoutGroupBase.TYPE_EXERCISE.equals(w.type)) {
                        workoutExercises.add(new WorkoutExerciseHolder(w));
                    }
                }
            }
            return workoutExercises;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setId(long id) {
            this.id = id;
        }
    }

    /**
     * A leaf node that exposes the exercise carried by a raw child.
     */
    @JsonInclude(Include.NON_NULL)
    public static class WorkoutExerciseHolder extends WorkoutGroupBase {
        private static final long serialVersionUID = -3962765458935362847L;

        public WorkoutExerciseHolder(){};

        /**
         * Sets type to exercise so the holder matches TYPE_EXERCISE.
         */
        public WorkoutExerciseHolder(Long exerciseId, WorkoutExercise exercise ) {
            this.id = exerciseId;
            this.type = "exercise";
            this.exercise = exercise;
        }

        /**
         * Copies id, type and the exercise reference, leaving name and children unset.
         */
        public WorkoutExerciseHolder(WorkoutGroupBase workout) {
            this.id = workout.id;
            this.type = workout.type;
            this.exercise = workout.exercise;
        }

        public long getId() { return id; }
        public String getType() { return type; }
        public WorkoutExercise getExercise() { return exercise; }

        public void setId(long id) {
            this.id = id;
        }
    }

    /**
     * Exercise details read from a node's exercise key: name, notes and the sets in JSON order.
     */
    @JsonInclude(Include.NON_NULL)
    public static class WorkoutExercise implements Serializable {
        private static final long serialVersionUID = -332661280866998605L;

        @JsonProperty(value = "exercise_name")
        private String name;
        @JsonProperty(value = "notes")
        private String notes;
        @JsonProperty(value = "sets")
        private ArrayList<WorkoutSet> sets;
        
        public String getName() { return name; }
        public String getNotes() { return notes; }
        public ArrayList<WorkoutSet> getSets() { return sets; }
    }


    /**
     * Raw tree node as it appears in JSON. Each node may carry an id, name and type; group nodes
     * fill children and exercise nodes fill exercise. NON_NULL leaves null fields out when the
     * node is written back.
     */
    @JsonInclude(Include.NON_NULL)
    public static class WorkoutGroupBase implements Serializable {
        private static final long serialVersionUID = 5033075932123756688L;
        public static final String TYPE_GROUP = "group";
        public static final String TYPE_EXERCISE = "exercise";

        @JsonProperty(value = "id")
        protected long id;
        @JsonProperty(value = "name")
        protected String name;
        @JsonProperty(value = "type")
        protected String type;
        @JsonProperty(value = "exercise")
        protected WorkoutExercise exercise;
        @JsonProperty(value = "children")
        protected ArrayList<WorkoutGroupBase> children;
        /**
         * Kept out of JSON, so it changes only through setRoot, as getGroupRoot and the
         * four-argument WorkoutGroup constructor do.
         */
        @JsonIgnore
        private boolean isRoot;

        public boolean isRoot() {
            return isRoot;
        }

        public void setRoot(boolean isRoot) {
            this.isRoot = isRoot;
        }

        /**
         * These protected getters let the subclass copy constructors read another node's fields.
         * Some of them are made public in the subclasses.
         */
        protected long getId() { return id; }

        protected String getName() { return name; }

        protected String getType() { return type; }

        protected WorkoutExercise getExercise() { return exercise; }

        protected ArrayList<WorkoutGroupBase> getChildren() { return children; }
    }
    
    /**
     * One set, with a description string, a personal-record flag and its points. The points field
     * maps by its own name.
     */
    @JsonInclude(Include.NON_NULL)
    public static class WorkoutSet implements Serializable {
        private static final long serialVersionUID = 3563129797532267155L;

        @JsonProperty(value = "description_string")
        private String descriptionString;
        @JsonProperty(value = "is_personal_record")
        private boolean isPersonalRecord;
        private int points;

        public WorkoutSet() {}

        /**
         * Unboxes points, so a null Integer throws NullPointerException.
         */
        public WorkoutSet(String description, boolean isPersonalRecord, Integer points) {
            this.descriptionString = description;
            this.isPersonalRecord = isPersonalRecord;
            this.points = points;
        }
        
        public String getDescription() { return descriptionString; }
        public boolean isPersonalRecord() { return isPersonalRecord; }
        public int getPoints() { return points; }
    }
}
