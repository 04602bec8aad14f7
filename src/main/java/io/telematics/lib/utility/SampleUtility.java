package io.telematics.lib.utility;

import io.telematics.lib.entity.Sample;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless helper. The class is final and has only static members.
 */
public final class SampleUtility {

    /**
     *
     * Any samples will be stored in contiguous arrays. If the provided sample list has no samples in it, then the
     * result of transforming it will be an empty array of arrays. If the list contains only 1 sample, then there
     * will be a single sub-array, which will contain only 1 element - this single sample. If the list contains
     * more samples than maxChunkSize, then more than one array will be used to store the provided samples.
     *
     * @param samples    - A list of samples that need to be split into array chunks.
     * @param maxChunkSize - The max number of samples that each chunk will have in it.
     * @return - A list of arrays, where each array will have the provided samples in it.
     */
    public static List<Sample[]> splitIntoSampleArrays(List<Sample> samples, int maxChunkSize) {
        List<Sample[]> chunks = new ArrayList<>();

        int totalNumberOfSamples = samples.size();
        if(totalNumberOfSamples == 0) {
            return chunks;
        }

        // A list that fits in one chunk is copied whole, giving a single array of exactly its
        // size.
        if(totalNumberOfSamples <= maxChunkSize) {
            Sample[] sampleArray = samples.toArray(new Sample[samples.size()]);
            chunks.add(sampleArray);
        }
        else {
            // maxChunkSize must be positive here, because zero makes this division throw
            // ArithmeticException. Example: 25 samples with maxChunkSize 10 give 2 full chunks and
            // leave 5.
            int totalNumberOfChunks = totalNumberOfSamples / maxChunkSize;
            int remainingSamples = totalNumberOfSamples;

            for(int i = 0; i < totalNumberOfChunks; i++) {
                List<Sample> chunkSubList = samples.subList(i * maxChunkSize, (i + 1) * maxChunkSize);
                Sample[] sampleArray = chunkSubList.toArray(new Sample[maxChunkSize]);
                chunks.add(sampleArray);
                remainingSamples -= maxChunkSize;
            }

            if(remainingSamples > 0) {
                // The remainder starts after the full chunks: 25 - 5 = 20, so the last chunk holds
                // indexes 20 to 24.
                int startIndex = samples.size() - remainingSamples;
                int endIndex = samples.size();
                List<Sample> lastChunkSubList = samples.subList(startIndex, endIndex);
                Sample[] lastChunkSampleArray = lastChunkSubList.toArray(new Sample[remainingSamples]);
                chunks.add(lastChunkSampleArray);
            }
        }
        return chunks;
    }
}
