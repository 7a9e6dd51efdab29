/*
 * Estimates a probability density over sorted, weighted sample values with a Haar-style wavelet
 * tree, then answers density, interval-probability, CDF and entropy queries from it. Values are
 * mapped into [0,1] over a padded data range. Each sample walks down a binary tree of Coefficients
 * by the binary digits of its scaled position, adding its weight times a signed sqrt(2)^scale
 * wavelet value to each node on the path. The constructor deepens the tree two levels at a time
 * until every sample's CDF fits, then optionally prunes small coefficients. Queries read the tree
 * through traverseCoeff for a point or traverse4Entropy over an interval, sharing one-element
 * scratch arrays.
 */
package iitb.shared.optimization;

import iitb.shared.ArrayUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Pick levels equal to the minimum number of levels for which the reconstructed density has
// error below a threshold. Threshold (ErrorTolerence) is set to 10%
public class WaveletDensity extends ContinuousProbDistClass {
   private static final double ErrorTolerence = 0.1;
   /**
    * Starting depth for the fitting loop, which can reach 3*MaxLevels; sqrtTwos is sized from it
    * once, so it must be set before the first Coefficients is built.
    */
   public static int MaxLevels = 10;
   /**
    * Tree node: wt is the summed weighted wavelet value for its dyadic interval, children[0] and
    * children[1] cover its left and right halves, and shift is the interval's left end in scaled
    * units.
    */
   static public class Coefficients {
      static double sqrtTwos[] = null;
      static void init() {
         if (sqrtTwos == null) {
            // Entry i is sqrt(2)^i, the wavelet height at scale i, for scales up to 3*MaxLevels.
            sqrtTwos = new double[3*MaxLevels+1];
            double sqrtTwo = Math.sqrt(2);
            sqrtTwos[0] = 1;
            for (int i = 1; i < sqrtTwos.length; i++)
               sqrtTwos[i] = sqrtTwos[i-1]*sqrtTwo;
         }
      }
      double wt = 0;
      Coefficients children[];
      double shift = 0;

      public Coefficients() { if (sqrtTwos == null) init(); };
      public Coefficients(double initShift) {
         this();
         shift = initShift;
      }

      public Coefficients getChildNode(double[] val, int scale, double waveVal[]) {
         return this.getAddChildNode(val, scale, waveVal, false);
      }
      /**
       * Steps down one level for local position val[0]: writes the signed wavelet value into
       * waveVal[0], rescales val[0] into the chosen child's own [0,1] coordinates and returns that
       * child, creating it only when add is true. A position outside [0,1] gives waveVal 0 and
       * null; a node without children and add false returns null without touching val or waveVal.
       */
      public Coefficients getAddChildNode(double[] val, int scale, double waveVal[], boolean add) {
         double f = val[0];
         if (f < 0 || f > 1) {
            waveVal[0] = 0;
            return null;
         }
         if (children == null) {
            if (!add) return null;
            children = new Coefficients[2];
         }
         // Example at scale 1: val 0.3 goes left with -1.414 and becomes 0.6; val 0.8 goes right
         // with +1.414, becomes 0.6, and a new right child gets shift + 0.25.
         if (f < 0.5) {
            waveVal[0] = -sqrtTwos[scale];
            val[0] *= 2;
            if (children[0] == null && add)
               children[0] = new Coefficients(shift);
            return children[0];
         }
         else {
            waveVal[0] = sqrtTwos[scale];
            val[0] -= 0.5;
            val[0] *= 2;
            if (children[1] == null && add)
               children[1] = new Coefficients(shift + 0.5/(1 << scale));
            return children[1];
         }
      }
   }
   Coefficients root, phi;
   /**
    * Sum of added weights; results are divided by it, and queries return 0 when it is not
    * positive.
    */
   double norm;
   /**
    * Cached total mass for getTotalPr; any negative value marks it stale.
    */
   double totalUnscaledPr = Double.NEGATIVE_INFINITY;

   /**
    * Out-parameters for getAddChildNode: value/value2 carry the lower and upper bounds' local
    * positions, coeff/coeff2 their wavelet values.
    */
   double coeff[] = {1}, value[] = {1};
   double coeff2[] = {1}, value2[] = {1};
   private float[] wts;
   double lb, ub;
   int numLevels = MaxLevels;
   /**
    * Pad added to the data range in original units, recomputed per depth; for 10 levels it is
    * 0.25/1024, about 0.000244.
    */
   double delta = 0.25/(1 << numLevels);

   public WaveletDensity(float[] values, float[] wts) throws Exception { this(values, wts, true); }

   /**
    * Stores the value and weights arrays. Pointer stored without duplicating.
    * Duplicate value is allowed.
    */
   public WaveletDensity(float[] values, float[] wts, boolean prune) throws Exception {
      this.values = values;
      this.wts = wts;
      if (!ArrayUtils.isSorted(values)) throw new Exception("Values must be sorted");

      boolean fitted = false;
      // Tries depths 10, 12, ..., 30, rebuilding the tree each time and accepting it when no
      // sample's model CDF is more than ErrorTolerence away from the running normalized weight
      // sum.
      while (numLevels <= 3*MaxLevels && !fitted) {
         root = new Coefficients();
         phi = new Coefficients();
         initScales(values);
         norm = 0;
         for (int i = 0; i < wts.length; i++) add(values[i], wts[i]);
         double cum = 0;  fitted = true;
         for (int i = 0; i < wts.length; i++) {
            // Empirical CDF: weights 0.5, 0.3, 0.2 give 0.5, 0.8, 1.0.
            cum += wts[i]/norm;
            double thisCDF = getCDF(i);
            if (Math.abs(thisCDF - cum) > ErrorTolerence) {
               fitted = false;
               break;
            }
         }
         if (!fitted) numLevels += 2;
      }
      // After a failed try at depth 30 the counter is 32; clamping restores the depth the last
      // tree was built with.
      numLevels = Math.min(numLevels, 3*MaxLevels);

      if (prune) {
         // The per-level threshold becomes sqrt(level+1)*norm/(2*sqrt(n)); with 25 samples and
         // norm 1 it is 0.1 for the root's children and about 0.141 one level below.
         DFSTraversePrune(root, 0, Math.sqrt(values.length)/norm);
      }
      // Pruning changed coefficients, so the cached total is invalidated.
      totalUnscaledPr = Double.NEGATIVE_INFINITY;
   }

   /**
    * Adds a sample: its weight goes into norm and, scaled by each wavelet value, into the nodes on
    * its path, creating nodes as needed; remove applies the same walk with -wt.
    */
   public void add(float val, double wt) {
      norm += wt;
      assert !Double.isNaN(norm);
      traverseCoeff(scaledValue(val), wt, true);
   }

   public void remove(float val, double wt) {
      traverseCoeff(scaledValue(val), -wt, true);
      norm -= wt;
      assert !Double.isNaN(norm);
   }

   public void updateWeight(int iterNum, int i, float wt) {
      // Only the weight difference is pushed through the tree and norm; wts is the caller's array
      // from the constructor.
      traverseCoeff(scaledValue(values[i]), wt - wts[i], true);
      norm += (wt - wts[i]);
      wts[i] = wt;
      assert !Double.isNaN(norm);
   }

   private boolean checkCorrectness() {
      try {
         WaveletDensity density = new WaveletDensity(values, wts);
         return checkNodeSameRecursively(root, density.root);
      }
      catch (Exception e) { e.printStackTrace(); return true; }
   }

   /**
    * Integrates the density over all of [0,1] in mass mode, recomputing only when the cache is
    * stale.
    */
   private double getTotalPr() {
      if (totalUnscaledPr < 0)
         totalUnscaledPr = traverse4Entropy(root, 0, 1, 0, 1, true, null);
      return totalUnscaledPr;
   }

   private boolean checkNodeSameRecursively(Coefficients root1, Coefficients root2) {
      if (root1 == null && root2 == null) return true;
      if (Math.abs(root1.wt - root2.wt) > 1e-4) return false;
      if (root1.children == null && root2.children == null) return true;
      if (root1.children.length != root2.children.length) return false;
      if (root1.children.length == 0) return true;
      for (int i = 0; i < root1.children.length; i++)
         if (! checkNodeSameRecursively(root1.children[i], root2.children[i]))
            return false;
      return true;
   }

   /**
    * Zeroes each child coefficient below a threshold that grows with depth, and drops such a child
    * when its recursion reports nothing kept under it. Returns whether any child was kept; a node
    * with no children array reports true, so leaves are zeroed but kept. The node passed in keeps
    * its own wt.
    */
   private boolean DFSTraversePrune(Coefficients node, int level, double sqrtN) {
      if (node.children == null) return true;
      boolean hasNZChild = false;
      double threshold = Math.sqrt(level+1)/sqrtN/2;
      for (int i = 0; i < node.children.length; i++) {
         if (node.children[i] != null) {
            double coeff = Math.abs(node.children[i].wt);
            boolean hasChildI = DFSTraversePrune(node.children[i], level+1, sqrtN);
            if (Math.abs(coeff) < threshold) {
               node.children[i].wt = 0;
               if (hasChildI) hasNZChild = true;
               else node.children[i] = null;
            }
            else hasNZChild = true;
         }
      }
      return hasNZChild;
   }

   private void initScales(float[] values) {
      lb = Double.POSITIVE_INFINITY;
      ub = Double.NEGATIVE_INFINITY;
      for (int i = 0; i < values.length; i++) {
         lb = Math.min(lb, values[i]);
         ub = Math.max(ub, values[i]);
      }
      delta = 0.25/(1 << numLevels);
      // Padding keeps the extreme samples strictly inside scaled (0,1) and keeps the range
      // non-zero even when all values are equal.
      lb -= delta; ub += delta;
   }
   /**
    * Walks at most numLevels nodes along f's binary expansion. Training adds wt times each node's
    * wavelet value to that node and returns 0; otherwise it returns the sum of node.wt times
    * wavelet value, stopping where the tree ends. Example: f 0.3 meets -1 at the root and +1.414
    * at its left child.
    */
   private double traverseCoeff(double f, double wt, boolean train) {
      if (train) totalUnscaledPr = Double.NEGATIVE_INFINITY;
      int scale = 0;
      double density = 0;
      Coefficients node = root;
      int j;
      for (value[0] = f, j = 0; j < numLevels; j++, scale++) {
         Coefficients child = node.getAddChildNode(value, scale, this.coeff, train);
         if (train) node.wt += (wt)*coeff[0];
         else density += node.wt*coeff[0];
         node = child;
         if (node == null) break;
      }
      return density;
   }

   // Maps f into [0,1] relative to the data range lb..ub
   private double scaledValue(double f) {
      // Degenerate range: below, above and at lb map to -2, 2 and 0; the out-of-range codes make
      // getAddChildNode return null with wavelet value 0.
      if (ub - lb < Double.MIN_VALUE)
         return f < lb - Double.MIN_VALUE ? -2 : (f > lb + Double.MIN_VALUE) ? 2 : 0;
      else return (f - lb)/(ub - lb);
   }
   private double origValue(double val) { return val*(ub-lb) + lb; }

   public double density(double val) {
      if (norm < Double.MIN_VALUE) return 0;
      double density = traverseCoeff(scaledValue(val), 0, false);
      // Result is in scaled units: uniform base 1 plus the normalized wavelet sum, so norm 4 and
      // path sum 2 give 1.5.
      density /= norm; density += 1;
      return density;
   }
   public String plotDensity(String title, String fileName) throws FileNotFoundException, IOException {
      return null;
   }

   public double probability(double lb, double ub) {
      if (norm < Double.MIN_VALUE) return 0;
      // An empty interval gets 1 only when the model holds a single sample at exactly that point.
      if (ub-lb < Double.MIN_VALUE)
         return (values.length==1 && Math.abs(values[0]-lb) < Double.MIN_VALUE) ? 1 : 0;
      lb = validScaledValue(lb); ub = validScaledValue(ub);
      // Dividing by the total mass normalizes the integral; the clamp keeps rounding inside [0,1].
      double prob = traverse4Entropy(root, lb, ub, 0, 1, true, null)/getTotalPr();
      return Math.min(Math.max(0,prob),1.);
   }
   /**
    * Get cumulative probability up to the given point
    * @param pointNumber index number in the values array
    * @return the cumulative probability
    */
   public double getCDF(int pointNumber) { return probability(lb, values[pointNumber]+delta); }

   /**
    * Clamping cuts query bounds at the padded data range.
    */
   private double validScaledValue(double f) { return Math.min(1, Math.max(0, scaledValue(f))); }
   /**
    * return the entropy estimate between point number pointNumber and pointNumber+1
    * @param pointNumber index number in the values array
    * @return the entropy estimate
    */
   public double getEntropy(int pointNumber) {
      if (norm < Double.MIN_VALUE) return 0;
      // Index -1 starts at scaled 0 and the last index runs to scaled 1, covering the tails beyond
      // the samples.
      double ub = 1, lb = 0;
      if (pointNumber >= 0) lb = validScaledValue(values[pointNumber]);
      if (pointNumber + 1 < values.length) ub = validScaledValue(values[pointNumber+1]);
      return traverse4Entropy(root, lb, ub, 0, 1);
   }

   boolean debug=true;

   /**
    * Integrates only the wavelet terms, without base or normalization, over local [lb,ub]: each
    * node adds wt times its wavelet value times the overlapped width over 2^scale, splitting at
    * 0.5 and recursing into the children the bounds reach.
    */
   double traverse(Coefficients node, double lb, double ub, int scale) {
      value[0] = lb; value2[0] = ub;
      double prob = 0;
      Coefficients child = node.getAddChildNode(value, scale, this.coeff, false);
      Coefficients child2 = node.getAddChildNode(value2, scale, this.coeff2, false);
      int denom = (1 << scale);
      if (child == child2) {
         prob += (node.wt*coeff[0]*(ub-lb))/denom;
         if (child != null) prob += traverse(child, value[0], value2[0], scale+1);
      }
      else {
         prob += (node.wt*coeff[0]*(0.5-lb))/denom;
         prob += (node.wt*coeff2[0]*(ub-0.5))/denom;
         lb = value[0]; ub = value2[0];
         if (child != null) prob += traverse(child, lb, 1, 1+scale);
         if (child2 != null) prob += traverse(child2, 0, ub, 1+scale);
      }
      return prob;
   }

   double traverse4Entropy(Coefficients node, double lb, double ub, int scale, double parProb) {
      return traverse4Entropy(node, lb, ub, scale, parProb, false, null);
   }
   /**
    * Splits local [lb,ub] into pieces where the tree goes no deeper, carrying in parProb the
    * density built from base 1 plus each ancestor's normalized term. A piece's global width is its
    * local width over 2^scale; calcEntropy turns density and width into mass or entropy, and str,
    * when given, gets one line per piece.
    */
   double traverse4Entropy(Coefficients node, double lb, double ub, int scale, double parProb,
                           boolean cumProb, StringBuffer str) {
      value[0] = lb; value2[0] = ub;
      double entropy = 0;
      Coefficients child = node.getAddChildNode(value, scale, this.coeff, false);
      Coefficients child2 = node.getAddChildNode(value2, scale, this.coeff2, false);
      int denom = (1 << scale);
      // The two densities differ when lb and ub fall in different halves, where this node's term
      // takes opposite signs.
      double pr1 = parProb+node.wt*coeff[0]/norm, pr2 = parProb+node.wt*coeff2[0]/norm;
      if (child == child2) {
         if (child != null) entropy += traverse4Entropy(child, value[0], value2[0],
               scale+1, pr1, cumProb, str);
         else {
            entropy += calcEntropy(pr1, (ub-lb)/denom, cumProb);
            if (str != null)
               str.append("B " + origValue(lb/denom+node.shift) + ".." +
                     origValue(ub/denom+node.shift) + "..." + pr1 + " density=" +
                     density(origValue(lb/denom+node.shift)) + "\n");
         }
      }
      else {
         double childLb = value[0], childUb = value2[0]; // the node's own lb, ub give the widths below
         // The lower bound's child is covered from its local lb to 1, the upper bound's child from
         // 0 to its local ub.
         if (child != null) entropy += traverse4Entropy(child, childLb, 1, 1+scale, pr1, cumProb, str);
         else {
            // Example at scale 0 with lb 0.2: the left piece is 0.3 wide.
            entropy += calcEntropy(pr1, (0.5-lb)/denom, cumProb);
            if (str != null)
               str.append("L " + origValue(lb/denom+node.shift) + ".." +
                     origValue(0.5/denom+node.shift) + "..." + pr1 + " density=" +
                     density(origValue(lb/denom+node.shift)) + "\n");
         }
         if (child2 != null) entropy += traverse4Entropy(child2, 0, childUb, 1+scale, pr2, cumProb, str);
         else {
            entropy += calcEntropy(pr2, (ub-0.5)/denom, cumProb);
            if (str != null)
               str.append("R " + origValue(0.5/denom+node.shift) + ".." +
                     origValue(ub/denom+node.shift) + "..." + pr2 + " density=" +
                     density(origValue(0.5/denom+node.shift)) + "\n");
         }
      }
      return entropy;
   }

   /**
    * Mass mode returns density*width; otherwise -m*ln(m) for m = density*width, so density 2 and
    * width 0.25 give about 0.347. Non-positive density or width contributes 0, keeping the log
    * finite.
    */
   private double calcEntropy(double density, double width, boolean cumProb) {
      if (density < Double.MIN_VALUE || width < Double.MIN_VALUE) return 0;
      if (cumProb) return density*width; else {
         double val = - density*width*Math.log(density*width);
         assert (!Double.isNaN(val) && !Double.isInfinite(val));
         return val;
      }
   }
   /**
    * One line per leaf piece over the whole range, tagged B, L or R by how it was cut, with bounds
    * in original units and its density.
    */
   public String toString() {
      StringBuffer str = new StringBuffer();
      this.traverse4Entropy(root, 0, 1, 0, 1, false, str);
      return str.toString();
   }
   /**
    * Builds a density from 25 sorted weighted samples and prints each one's CDF and density,
    * asserting the CDFs never decrease.
    */
   public static void main(String[] args) throws Exception {
      double valsD[] = {
            -9.2,  -2.5,   0.0,   1.0,   1.91,  2.0,   5.0,   5.32, 7.9,19,
            25,81,95,102,161,242,483,1513,11925,16127,16128,16130,16219,89549.7,96352.4
      };

      double wtsD[] = {
            0.7579361,0.0021348838,0.0072660535,0.010663866,
            0.0050037378,0.0010431734,0.00050292484,0.010490572,
            0.0006152072,0.010551095,0.0009717091,0.0005528426,
            0.0007266054,0.0105200065,0.0005528426,0.0005528426,
            0.0005528426,0.0021348838,0.0006152072,0.0043421118,
            0.0021632153,0.0021533214,0.0021972968,0.00050292484, 0.00050292484
      };
      float vals[] = new float[valsD.length];
      float wts[] = new float[wtsD.length];
      double norm = ArrayUtils.sum(wtsD);
      for (int i = 0; i < wts.length; i++) {
         vals[i] = (float) valsD[i];
         // Dividing by the double sum makes the float weights total 1 up to rounding.
         wts[i] = (float) (wtsD[i]/norm);
      }
      WaveletDensity density = new WaveletDensity(vals, wts);
      double[] cumProb = new double[vals.length];
      for (int i = 0; i < vals.length; i++) {
         cumProb[i] = density.getCDF(i);
         assert i==0 || cumProb[i] > cumProb[i-1] - Double.MIN_VALUE;
         System.out.println(i + " " + vals[i] + " " + cumProb[i] + " " + density.density(vals[i]));
      }
   }
}
