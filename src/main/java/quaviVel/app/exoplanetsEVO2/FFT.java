package quaviVel.app.exoplanetsEVO2;

/**
 * Radix-2 Cooley-Tukey FFT of a real input signal, returning the magnitude of each output element.
 * The length of the input must be a power of 2.
 */
public class FFT
{
	
	int numberOfElements; // this must be a radix-2 integer; that is it must be a power of 2
	int exponentOfTwo;
	
	double[] cos;
	double[] sin;
	
	public FFT(int numberOfElements)
	{
		this.numberOfElements = numberOfElements;
		// The logarithm is computed in floating point. The check below rejects other sizes; for
		// example, 12 gives exponent 3 and 1<<3 = 8, which is not 12.
		exponentOfTwo = (int) (Math.log(numberOfElements) / Math.log(2));// this is log base 2 of number of elements
		
		// make sure it is power of 2
		if (numberOfElements != (1 << exponentOfTwo))
		{
			throw new RuntimeException("FFT length must be power of 2");
		}
		
		// precompute tables
		cos = new double[numberOfElements / 2];
		sin = new double[numberOfElements / 2];
		
		for (int i = 0; i < numberOfElements / 2; i++)
		{
			cos[i] = Math.cos(-2 * Math.PI * i / numberOfElements);
			sin[i] = Math.sin(-2 * Math.PI * i / numberOfElements);
		}
		
	}
	
	
	/**
	 * input.length should equal the constructed size. input is not modified, and magnitudes are
	 * returned instead of complex values.
	 */
	public double[] fft(double[] input)
	{
		double[] real = new double[input.length];
		System.arraycopy(input, 0, real, 0, input.length);
		double[] imag = new double[input.length];
		
		// Bit-reverse
		int j = 0;
		// Indices 0 and n-1 are their own bit reversal, so they are skipped.
		for (int i = 1; i < numberOfElements - 1; i++)
		{
			int bitMask = numberOfElements / 2;
			// while bitMask is greater then bits in j
			while (j >= bitMask)
			{
				//remove the top bit from j
				j -= bitMask;
				//shift down the bit mask
				bitMask /= 2;
			}
			//add the mask on the lowest bit of j
			j += bitMask;
			
			// Swapping only when i < j exchanges each pair once.
			if (i < j)
			{
				//swap element i with j
				double temp = real[i];
				real[i] = real[j];
				real[j] = temp;
				temp = imag[i];
				imag[i] = imag[j];
				imag[j] = temp;
			}
		}
		
		// Butterfly updates
		int combinedDFTs = 1;
		
		for (int u = 0; u < exponentOfTwo; u++)
		{
			int subDFTsize = combinedDFTs;
			combinedDFTs *= 2;
			
			int sinCosIndex = 0;
			for (int k = 0; k < subDFTsize; k++)
			{
				double c = cos[sinCosIndex];
				double s = sin[sinCosIndex];
				
				//step to the next twiddle factor
				sinCosIndex += 1 << (exponentOfTwo - u - 1);
				
				//calculate DFT value for DFT id k
				for (int dftId = k; dftId < numberOfElements; dftId += combinedDFTs)
				{
					// DFTs
					double dft_i_r = real[dftId]; // real part
					double dft_i_i = imag[dftId]; // imaginary part
					double dft_j_r = real[dftId + subDFTsize]; // real part
					double dft_j_i = imag[dftId + subDFTsize]; // imaginary part
					
					// complex multiplication
					double temp_j_r = dft_j_r * c - dft_j_i * s;
					double temp_j_i = dft_j_r * s + dft_j_i * c;
					
					real[dftId + subDFTsize] = dft_i_r - temp_j_r;
					imag[dftId + subDFTsize] = dft_i_i - temp_j_i;
					
					real[dftId] += temp_j_r;
					imag[dftId] += temp_j_i;
				}
			}
		}
		
		//calc magnitude of all values
		for (int i = 0; i < real.length; i++)
		{
			real[i] = Math.sqrt((real[i] * real[i]) + (imag[i] * imag[i]));
		}
		
		return real;
	}
	
}
