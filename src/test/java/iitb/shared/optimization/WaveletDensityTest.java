/*
 * Checks a wavelet density over sorted, weighted values: cumulative weights, range probabilities,
 * densities near and between points, adding and removing a point, reweighting, and rejecting
 * unsorted input.
 */
package iitb.shared.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaveletDensityTest {
	@Test
	public void densityOfFourEqualPoints() throws Exception {
		WaveletDensity d = new WaveletDensity(new float[]{0.01f, 0.02f, 0.03f, 0.04f}, new float[]{0.25f, 0.25f, 0.25f, 0.25f});
		for (int i = 0; i < 4; i++)
			assertEquals(0.25*(i+1), d.getCDF(i), 1e-6);
		// Two of the four points lie below 0.025, giving 0.25 + 0.25.
		assertEquals(0.5, d.probability(0, 0.025), 1e-6);
		assertEquals(1, d.probability(0, 0.025) + d.probability(0.025, 1), 1e-9);
		double atData = d.density(0.02);
		assertTrue(atData > 100*Math.abs(d.density(0.025)));

		d.add(0.025f, 0.5);
		assertTrue(d.density(0.025) > 100);
		d.remove(0.025f, 0.5);
		assertEquals(atData, d.density(0.02), 1e-6);

		d.updateWeight(0, 0, 0.75f);
		// Raising point 0 from 0.25 to 0.75 brings the total to 1.5, so its share is 0.75/1.5 =
		// 0.5 and the last CDF stays 1.
		assertEquals(0.75/1.5, d.getCDF(0), 1e-6);
		assertEquals(1, d.getCDF(3), 1e-6);

		// updating the weights of a fit gives the estimate fitted at once on the new weights
		float[] vals = new float[16], wts = new float[16], newWts = new float[16];
		for (int i = 0; i < 16; i++) {
			vals[i] = i;
			wts[i] = 1/16f;
			// The new weights (i+1)/136 sum to 1 because 1 + 2 + ... + 16 = 136.
			newWts[i] = (i+1)/136f;
		}
		WaveletDensity updated = new WaveletDensity(vals, wts, false);
		for (int i = 0; i < 16; i++) updated.updateWeight(0, i, newWts[i]);
		WaveletDensity atOnce = new WaveletDensity(vals, newWts, false);
		assertEquals(atOnce.density(3), updated.density(3), 1e-3);
		for (int i = 0; i < 16; i++)
			assertEquals(atOnce.getCDF(i), updated.getCDF(i), 1e-6);
	}

	@Test
	public void probabilitiesOfTwoPartsAddUp() throws Exception {
		float[] vals = {-9.2f, 0, 5, 19, 100, 1513, 16128, 96352};
		float[] wts = {0.72f, 0.04f, 0.04f, 0.04f, 0.04f, 0.04f, 0.04f, 0.04f};
		WaveletDensity d = new WaveletDensity(vals, wts);
		// The two ranges meet at 20000 and must add up to 1 despite the widely spread values.
		assertEquals(1, d.probability(-20, 20000) + d.probability(20000, 100000), 1e-9);
	}

	@Test(expected = Exception.class)
	public void valuesMustBeSorted() throws Exception {
		new WaveletDensity(new float[]{2, 1}, new float[]{0.5f, 0.5f});
	}
}
