package io.telematics.lib.entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.telematics.lib.utility.DateTimeUtility;

import java.util.Calendar;
import java.util.Stack;

/**
 * A set of telematics samples together with a header describing where they came from.
 */
public class TelematicsPost {

    /**
     * The members that will be encoded as JSON. Property names are mapped to their JSON
     * equivalents using {@link SerializedName} annotations.
     */
    @Expose
    @SerializedName("header")
    private TelematicsPostHeading header;

    @Expose
    @SerializedName("samples")
    private Sample[] samples;

    private int databaseId;

    private Calendar creationDate;

    /**
     * Holds each distinct sample once. The samples array is rebuilt from it after every accepted
     * add.
     */
    private Stack<Sample> sampleStack;

    // Earliest and latest sample timestamps, in epoch milliseconds
    private long minSampleDate;
    private long maxSampleDate;

    /**
     * Samples go through addSample, so duplicates are dropped and the time bounds are tracked.
     * Null or empty input leaves samples empty and sampleStack null.
     */
    private TelematicsPost(int databaseId,
                           Calendar creationDate, TelematicsPostHeading header, Sample[] samples) {

        this.header = header;
        this.databaseId = databaseId;
        this.creationDate = creationDate;

        if (samples != null && samples.length > 0) {
            for (Sample s : samples) {
                addSample(s);
            }
        } else {
            this.samples = new Sample[0];
        }
    }

    /**
     * Creates a TelematicsPost containing the given samples.
     * @param header The header to attach to the post.
     * @param samples The samples to add to the post.
     * @return A new post.
     */
    public static TelematicsPost forSampleSetWithHeader(TelematicsPostHeading header, Sample[] samples){
        return new TelematicsPost(0,
                Calendar.getInstance(),
                header,
                samples);
    }

    /**
     * Creates an empty TelematicsPost to which samples can be added later.
     * @param header The header to attach to the post.
     * @return A new post without samples.
     */
    public static TelematicsPost forAccumulationOfSamples(TelematicsPostHeading header){
        return new TelematicsPost(0,
                Calendar.getInstance(),
                header,
                new Sample[0]);
    }



    /**
     * Gets the header that describes metadata around the samples present in a post.
     * @return The header of this post.
     */
    public TelematicsPostHeading getHeader() {
        return header;
    }

    /**
     * Gets the data samples of this post.
     * @return The samples contained in this post.
     */
    public Sample[] getSamples() {
        return samples;
    }

    public void addSample(Sample sample){
        if(sampleStack == null){
            sampleStack = new Stack<>();
        }
        // Membership uses Sample.equals. A repeated sample changes neither the array nor the
        // bounds.
        if(sampleStack.contains(sample)) return;

        sampleStack.push(sample);
        long sampleTime = sample.getSampleTimestampInEpochMilliseconds();
        // The first sample sets both bounds and later ones only widen them. For example, times
        // 1000, 500 and 3000 give min 500 and max 3000.
        if(sampleStack.size() > 1){
            this.minSampleDate = sampleTime < minSampleDate ? sampleTime : minSampleDate;
            this.maxSampleDate = maxSampleDate >= sampleTime ? maxSampleDate : sampleTime;
        } else {
            maxSampleDate = minSampleDate = sample.getSampleTimestampInEpochMilliseconds();
        }

        // Each add copies the whole stack into a new array. An array returned earlier by
        // getSamples does not show later samples.
        samples = new Sample[sampleStack.size()];
        samples = sampleStack.toArray(samples);
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public Calendar getCreationDate() {
        return creationDate;
    }


    public long getAgeInMinutes(){
        // Returns 0 when there are no samples, since both bounds stay 0, or when either bound is
        // at or before the epoch.
        if(maxSampleDate <= 0 || minSampleDate <= 0) return 0;

        return DateTimeUtility.minutesDifference(DateTimeUtility.fromEpochMilliseconds(minSampleDate),
                DateTimeUtility.fromEpochMilliseconds(maxSampleDate));
    }

    /**
     * Gets this serialized as a JSON string. Only members annotated with {@link Expose} are
     * included.
     * @return A JSON representation of this {@code TelematicsPost} instance.
     */
    public String toJSON(){
        // Only the header and samples are written. The database id, creation date, stack and time
        // bounds are left out.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this);
    }
}
