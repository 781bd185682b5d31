[playlist]
File1=clap.mp3
Title1=Audience - Clap
File2=whistle.mp3
