# Stand-in model read by stubs/org/tensorflow/contrib/android/TensorFlowInferenceInterface.java:
# characters per line and how many entries the word table holds (indices 4 and up are characters).
chars_per_line=5
words=44
