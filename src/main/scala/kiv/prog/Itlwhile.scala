package kiv.prog
